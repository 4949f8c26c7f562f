/*
 * Holds one sale record, with line items and Money amounts, that kotlinx.serialization can encode
 * and decode.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Fields without a default (id, totalAmount, amountReceived, change) are required when decoding;
 * fields with defaults may be absent.
 */
@Serializable
data class SaleDto(
    val id: String,
    val items: List<SaleItemDto> = emptyList(),
    val organizationId: String? = null,
    val stockLocationId: String? = null,
    val totalAmount: Money,
    val amountReceived: Money,
    val paymentMethod: String? = null,
    val change: Money,
    val phoneNumber: String? = null,
    val customerId: String? = null,
    val createdAt: EpochMillis? = null,
)
