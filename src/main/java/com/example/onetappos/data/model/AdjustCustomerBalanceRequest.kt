/*
 * Holds a Money amount, encoded by MoneySerializer, and an optional note that defaults to null.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdjustCustomerBalanceRequest(
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val note: String? = null
)
