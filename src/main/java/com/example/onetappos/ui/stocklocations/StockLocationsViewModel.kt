/*
 * Loads the stock locations from the repository and publishes the outcome as a StateFlow holding
 * Loading, Content or Error. A load starts at construction and again on each retry, and each load
 * first resets the state to Loading before calling the repository. The companion factory builds
 * the view model with the repository from the app container.
 */
package com.example.onetappos.ui.stocklocations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.StockLocationsRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockLocationsViewModel(
    private val repository: StockLocationsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<StockLocationsUiState>(StockLocationsUiState.Loading)
    val state: StateFlow<StockLocationsUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // Resetting here lets a retry after an error show the loading state again, not the old
        // message.
        _state.value = StockLocationsUiState.Loading
        when (val result = repository.getAll()) {
            is ApiResult.Success -> {
                // Shown sorted by name.
                _state.value = StockLocationsUiState.Content(
                    result.data.sortedBy { it.name },
                )
            }
            is ApiResult.Error -> {
                // Only a message for the user is kept in the state, not the raw error.
                _state.value = StockLocationsUiState.Error(result.error.toUserMessage())
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                StockLocationsViewModel(
                    repository = container().stockLocationsRepository,
                )
            }
        }
    }
}
