/*
 * Serializable unit-of-measure record whose numeric value is decoded through
 * FlexibleDoubleSerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UnitMeasureDto(
    val id: String,
    val name: String,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val value: Double
)
