/*
 * Describes one organization's wallet as a serializable record, with its balance and timestamps
 * converted by their own serializers.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt default to null, so decoding still succeeds when either is missing from
 * the input.
 */
@Serializable
data class WalletDto(
    val id: String,
    val organizationId: String,
    @Serializable(with = MoneySerializer::class)
    val balance: Money,
    @Serializable(with = EpochMillisSerializer::class)
    val createdAt: EpochMillis? = null,
    @Serializable(with = EpochMillisSerializer::class)
    val updatedAt: EpochMillis? = null,
)
