package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Input for creating a new unit
 */
@Serializable
data class CreateUnitRequest(
    val name: String,
    
    @Serializable(with = FlexibleDoubleSerializer::class)
    val value: Double
)
