/*
 * Holds a customer's balance record in serialized form, using custom serializers for the money
 * amount and the epoch-millisecond timestamps.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, customerId and balance are required when decoding; the other fields become null if they
 * are absent.
 */
@Serializable
data class CustomerBalanceDto(
    val id: String,
    val customerId: String,
    @Serializable(MoneySerializer::class)  val balance: Money,
    @Serializable(EpochMillisSerializer::class) val lastTransactionDate: EpochMillis? = null,
    val customer: CustomerRefDto? = null,
    @Serializable(EpochMillisSerializer::class) val createdAt: EpochMillis? = null,
    @Serializable(EpochMillisSerializer::class) val updatedAt: EpochMillis? = null
)
