/*
 * Serializable record of one change to a customer's balance.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Omitted note or createdAt deserialize as null.
 */
@Serializable
data class CustomerBalanceAdjustmentDto(
    val id: String,
    val customerId: String,
    val amount: Money,
    val note: String? = null,
    val createdAt: EpochMillis? = null
)
