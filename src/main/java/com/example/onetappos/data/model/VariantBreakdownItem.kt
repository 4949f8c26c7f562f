/*
 * Serializable pairing of a variant id with a quantity, whose Double goes through
 * FlexibleDoubleSerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VariantBreakdownItem(
    val variantId: String,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val quantity: Double
)
