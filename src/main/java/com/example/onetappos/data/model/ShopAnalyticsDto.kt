/*
 * Holds visit counts for a shop (all-time, last 7 days, last 30 days), with optional lists of
 * daily visits and top products.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so decoding still succeeds when the input leaves those fields out.
 */
@Serializable
data class ShopAnalyticsDto(
    val totalVisits: Int,
    val visitsLast7Days: Int,
    val visitsLast30Days: Int,
    val dailyVisits: List<DailyVisitDto> = emptyList(),
    val topProducts: List<TopProductViewDto> = emptyList()
)
