/*
 * Holds one wallet ledger entry, encoded and decoded with kotlinx.serialization.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Money and time fields use custom serializers, and the last three fields may be missing from
 * input and then stay null.
 */
@Serializable
data class WalletTransactionDto(
    val id: String,
    val type: WalletTransactionType,
    val reason: WalletTransactionReason,
    @Serializable(with = MoneySerializer::class) val amount: Money,
    @Serializable(with = MoneySerializer::class) val balanceAfter: Money,
    val referenceId: String? = null,
    val description: String? = null,
    @Serializable(with = EpochMillisSerializer::class) val createdAt: EpochMillis? = null,
)
