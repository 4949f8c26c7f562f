package com.example.onetappos.ui.dashboard

import com.example.onetappos.data.model.ShopAnalyticsDto
import com.example.onetappos.data.model.StatsDto

/**
 * The screen shows one of these at a time; Content appears only once stats have loaded.
 */
sealed interface DashboardUiState {
    data object Loading : DashboardUiState
    data class Content(
        val stats: StatsDto,
        val currency: String,
        /** Orders whose status is still one of the open order statuses. */
        val needsFulfillmentCount: Int,
        val analytics: ShopAnalyticsDto?,
    ) : DashboardUiState
    /**
     * Holds text ready to show the user, not a raw error.
     */
    data class Error(val message: String) : DashboardUiState
}
