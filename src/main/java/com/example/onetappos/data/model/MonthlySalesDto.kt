/*
 * Serializable monthly sales and profit record; both amounts are encoded and decoded through
 * MoneySerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MonthlySalesDto(
    val month: String,
    @Serializable(with = MoneySerializer::class)
    val sales: Money,
    @Serializable(with = MoneySerializer::class)
    val profit: Money,
)
