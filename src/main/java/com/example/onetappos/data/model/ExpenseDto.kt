/*
 * Serializable expense record; amount and creation time decode through custom serializers, and the
 * category and vendor objects may arrive embedded alongside their ids.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, expenseCategoryId and amount lack defaults, so decoding fails when any of them is
 * absent.
 */
@Serializable
data class ExpenseDto(
    val id: String,
    val expenseCategoryId: String,
    val invoiceId: String? = null,
    /** FK → user.id of the vendor. */
    val vendorId: String? = null,
    val description: String? = null,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null,

    val expenseCategory: ExpenseCategoryDto? = null,
    val vendor: UserDto? = null,
)
