/*
 * Loads the stock list for one location and publishes it as Loading, Content or Error through a
 * state flow. A load starts at construction and again on each retry call; each run first resets
 * the state to Loading, reads the session currency, fetches the stocks and then sets either
 * Content or Error. The factory builds it from the app container for a given location id.
 */
package com.example.onetappos.ui.stocklocations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockLocationDetailViewModel(
    private val stockRepository: StockRepository,
    private val sessionRepository: SessionRepository,
    private val locationId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<StockLocationDetailUiState>(StockLocationDetailUiState.Loading)
    val state: StateFlow<StockLocationDetailUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.value = StockLocationDetailUiState.Loading
        // Falls back to UGX when there is no session or it has no currency.
        val currency = sessionRepository.currentOrNull()?.currency ?: "UGX"
        // Stocks without a product are dropped and the rest are ordered by product name, so
        // products Sugar, Beans and one missing product give Beans, Sugar.
        val loadedStocks = when (val result = stockRepository.getStocks(locationId)) {
            is ApiResult.Success -> result.data
                .filter { it.product != null }
                .sortedBy { it.product?.name }
            is ApiResult.Error -> {
                _state.value = StockLocationDetailUiState.Error(result.error.toUserMessage())
                // Returning here keeps the Error state, since Content is set only after a
                // successful fetch.
                return
            }
        }
        _state.value = StockLocationDetailUiState.Content(stocks = loadedStocks, currency = currency)
    }

    companion object {
        /**
         * The location id is captured by the initializer, and the container is read only when the
         * provider creates the view model.
         */
        fun factory(locationId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                StockLocationDetailViewModel(
                    stockRepository = container.stockRepository,
                    sessionRepository = container.sessionRepository,
                    locationId = locationId,
                )
            }
        }
    }
}
