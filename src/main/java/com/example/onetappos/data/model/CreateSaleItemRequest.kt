/*
 * Serializable request body for one sale line, carrying the product, quantity, price, subtotal,
 * stock location and creation time; money and timestamps use custom serializers.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Only variantId has a default (null), so callers may leave it out when no variant applies.
 */
@Serializable
data class CreateSaleItemRequest(
    val productId: String,
    val variantId: String? = null,
    val product: ProductDto,
    val quantity: Int,
    @Serializable(MoneySerializer::class) val price: Money,
    @Serializable(MoneySerializer::class) val subtotal: Money,
    val stockLocationId: String,
    @Serializable(EpochMillisSerializer::class) val createdAt: EpochMillis
)
