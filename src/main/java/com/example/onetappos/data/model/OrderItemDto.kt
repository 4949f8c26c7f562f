/*
 * Line item of an order; subtotal goes through MoneySerializer, and an absent product decodes as
 * null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemDto(
    val id: String,
    val quantity: Int,
    @Serializable(with = MoneySerializer::class)
    val subtotal: Money,
    val product: ProductDto? = null
)
