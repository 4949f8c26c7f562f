/*
 * Carries one sale's items, organization, stock location, money totals and creation time as a
 * kotlinx-serializable payload.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Omitted paymentMethod becomes cash; omitted phoneNumber stays null.
 */
@Serializable
data class CreateSaleRequest(
    val items: List<CreateSaleItemRequest>,
    val organizationId: String,
    val stockLocationId: String,
    val totalAmount: Money,
    val amountReceived: Money,
    val change: Money,
    val createdAt: EpochMillis,
    val paymentMethod: String = "cash",
    val phoneNumber: String? = null
)
