/*
 * Serializable pairing of a stock location id with a quantity, whose Double goes through
 * FlexibleDoubleSerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VariantAllocationDto(
    val stockLocationId: String,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val quantity: Double
)
