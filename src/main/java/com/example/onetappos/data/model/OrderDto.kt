/*
 * Holds one order, with its customer details, line items, money amounts, status and payment state,
 * in a form that kotlinx.serialization can encode and decode.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input, while fields without defaults,
 * such as id, totalAmount and status, must be present or decoding fails.
 */
@Serializable
data class OrderDto(
    val id: String,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String? = null,
    val deliveryAddress: String? = null,
    val customerDistrict: String? = null,
    val notes: String? = null,
    val items: List<OrderItemDto> = emptyList(),
    val deliveryFee: Money? = null,
    val totalAmount: Money,
    val status: OrderStatus,
    val paymentMethod: OrderPaymentMethod,
    val paymentStatus: OrderPaymentStatus,
    /**
     * Epoch millis. Can be null.
     */
    val createdAt: EpochMillis? = null,
)
