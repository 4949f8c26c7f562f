/*
 * Serializable sale line holding a quantity, a Money price and subtotal, an optional product id or
 * embedded product, a stock location and a creation time.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Quantity, price and subtotal have no defaults, so decoding fails when any of them is missing.
 */
@Serializable
data class SaleItemDto(
    val productId: String? = null,
    val product: ProductDto? = null,
    val quantity: Int,
    @Serializable(with = MoneySerializer::class) val price: Money,
    @Serializable(with = MoneySerializer::class) val subtotal: Money,
    val stockLocationId: String? = null,
    @Serializable(with = EpochMillisSerializer::class) val createdAt: EpochMillis? = null
)
