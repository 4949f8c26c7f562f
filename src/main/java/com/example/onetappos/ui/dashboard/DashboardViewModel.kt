/*
 * Loads the dashboard for the current session and publishes it as a StateFlow that starts at
 * Loading and ends as Content or Error. Each load reads the session, then fetches stats for its
 * organization, then orders and shop analytics, one after another. Only a missing session or
 * failed stats produce Error, while failed orders or analytics fall back to a zero backlog or null
 * analytics.
 */
package com.example.onetappos.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.OrdersRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.StatsRepository
import com.example.onetappos.data.model.ShopAnalyticsDto
import com.example.onetappos.data.model.StatsDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import com.example.onetappos.ui.sales.OPEN_ORDER_STATUSES
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DashboardViewModel(
    private val statsRepository: StatsRepository,
    private val ordersRepository: OrdersRepository,
    private val shopRepository: ShopRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    /**
     * Only load writes this; the UI reads the read-only view below.
     */
    private val _state = MutableStateFlow<DashboardUiState>(DashboardUiState.Loading)
    val state: StateFlow<DashboardUiState> = _state

    init {
        // Loading starts as soon as the ViewModel is created.
        viewModelScope.launch { load() }
    }

    fun retry() {
        // Each retry launches its own coroutine and nothing cancels an earlier one, so whichever
        // load finishes last sets the state.
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // Reset first so a retry shows Loading again instead of the previous Error.
        _state.value = DashboardUiState.Loading
        val session = sessionRepository.currentOrNull()
        if (session == null) {
            _state.value = DashboardUiState.Error("You're not signed in.")
            return
        }

        val result = statsRepository.getStats(session.organizationId)
        if (result is ApiResult.Error) {
            _state.value = DashboardUiState.Error(result.error.toUserMessage())
            return
        }

        val ordersResult = ordersRepository.getOrders()
        // Counts orders with open statuses, so 5 orders with 2 open gives 2; a failed orders
        // request gives 0.
        val backlog = (ordersResult as? ApiResult.Success)?.data
            ?.count { it.status in OPEN_ORDER_STATUSES }
            ?: 0

        // Analytics are optional; a failed request just leaves them out.
        val analytics: ShopAnalyticsDto? = (shopRepository.getAnalytics() as? ApiResult.Success)?.data

        // Errors returned early above, so the cast treats result as Success.
        @Suppress("UNCHECKED_CAST")
        _state.value = DashboardUiState.Content(
            stats = (result as ApiResult.Success<StatsDto>).data,
            currency = session.currency,
            needsFulfillmentCount = backlog,
            analytics = analytics,
        )
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                DashboardViewModel(
                    statsRepository = container.statsRepository,
                    ordersRepository = container.ordersRepository,
                    shopRepository = container.shopRepository,
                    sessionRepository = container.sessionRepository,
                )
            }
        }
    }
}
