package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * A payment recorded for a customer.
 */
@Serializable
data class CustomerPaymentDto(
    val id: String,
    val customerId: String,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val reference: String? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val date: EpochMillis? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null
)
