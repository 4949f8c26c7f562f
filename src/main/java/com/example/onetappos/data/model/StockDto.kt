/*
 * Serializable stock record tying a product to a stock location by id, optionally carrying both
 * nested objects.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing product and stockLocation fields decode as null; quantity uses FlexibleDoubleSerializer
 * instead of the default Double handling.
 */
@Serializable
data class StockDto(
    val id: String,
    @SerialName("stock_location_id") val stockLocationId: String,
    @SerialName("product_id") val productId: String,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val quantity: Double,
    val product: ProductDto? = null,
    val stockLocation: StockLocationDto? = null,
)
