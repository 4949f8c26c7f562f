/*
 * Carries summary sales and stock figures for kotlinx.serialization, with every Money amount
 * converted through MoneySerializer.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires the fields that lack defaults; an absent todaySales becomes zero, absent
 * profit or buying stock value becomes null, and absent monthlySales becomes empty.
 */
@Serializable
data class StatsDto(
    @Serializable(with = MoneySerializer::class) val totalSales: Money,
    @Serializable(with = MoneySerializer::class) val todaySales: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalProfit: Money? = null,
    @Serializable(with = MoneySerializer::class) val stockValueBuying: Money? = null,
    @Serializable(with = MoneySerializer::class) val stockValueSelling: Money,
    val inStockItems: Int,
    val outOfStockItems: Int,
    val monthlySales: List<MonthlySalesDto> = emptyList()
)
