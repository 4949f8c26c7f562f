/*
 * Request body for creating an expense, serialized with kotlinx.serialization; the amount goes
 * through MoneySerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that omits invoiceId and description, leaving them null.
 */
@Serializable
data class CreateExpenseRequest(
    val expenseCategoryId: String,
    val invoiceId: String? = null,
    val vendorId: String,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val description: String? = null,
)
