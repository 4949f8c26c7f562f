/*
 * Serializable payload pairing a Money amount, written through MoneySerializer, with a phone
 * string.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestWithdrawalRequest(
    @Serializable(with = MoneySerializer::class) val amount: Money,
    val phone: String,
)
