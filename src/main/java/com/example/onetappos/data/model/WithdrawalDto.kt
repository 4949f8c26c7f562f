/*
 * Describes one withdrawal as it is serialized. The amount and both timestamps go through custom
 * serializers. The reference, error message and timestamps may be absent from input and then
 * default to null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawalDto(
    val id: String,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val phone: String,
    val status: WithdrawalStatus,
    val transactionReference: String? = null,
    val errorMessage: String? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val updatedAt: EpochMillis? = null,
)
