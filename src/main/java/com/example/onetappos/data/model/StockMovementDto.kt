/*
 * Holds one stock movement decoded by kotlinx.serialization. The id keys use snake_case names,
 * other keys match the property names, and quantity and createdAt go through custom serializers.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, type, quantity and product_id lack defaults, so input missing any of them fails to
 * decode, while absent optional fields become null.
 */
@Serializable
data class StockMovementDto(
    val id: String,
    val type: MovementType,
    @Serializable(with = FlexibleDoubleSerializer::class) val quantity: Double,
    val description: String? = null,
    @Serializable(with = EpochMillisSerializer::class) val createdAt: EpochMillis? = null,

    @SerialName("product_id") val productId: String,
    @SerialName("variant_id") val variantId: String? = null,
    @SerialName("variant_name") val variantName: String? = null,
    @SerialName("from_location_id") val fromLocationId: String? = null,
    @SerialName("to_location_id") val toLocationId: String? = null,

    val reason: AdjustmentReason? = null,

    val product: ProductDto? = null,
    val fromLocation: StockLocationDto? = null,
    val toLocation: StockLocationDto? = null,
)
