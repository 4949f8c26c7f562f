/*
 * Defines the kotlinx.serialization request body for creating a stock movement, mapping multi-word
 * fields to snake_case JSON keys.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type, productId and quantity must be given; locations, description, reason and variant
 * breakdown default to null, and quantity goes through FlexibleDoubleSerializer.
 */
@Serializable
data class CreateStockMovementRequest(
    val type: MovementType,
    @SerialName("product_id")
    val productId: String,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val quantity: Double,
    @SerialName("from_location_id")
    val fromLocationId: String? = null,
    @SerialName("to_location_id")
    val toLocationId: String? = null,
    val description: String? = null,
    val reason: AdjustmentReason? = null,
    @SerialName("variant_breakdown")
    val variantBreakdown: List<VariantBreakdownItem>? = null
)
