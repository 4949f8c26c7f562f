/*
 * Loads the stock movement list and publishes it as one UI state stream. Both init and retry run
 * the same load, which sets Loading, then either Error or Content holding the sorted movements and
 * the session currency. The type filter only edits an existing Content state. Instances come from
 * the companion factory, which takes both repositories from the app container.
 */
package com.example.onetappos.ui.stockmovements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockMovementsRepository
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class StockMovementsViewModel(
    private val repository: StockMovementsRepository,
    private val sessionRepository: SessionRepository
) : ViewModel() {

    /**
     * Starts as Loading, so the UI shows progress until the load launched in init finishes.
     */
    private val _state = MutableStateFlow<StockMovementsUiState>(StockMovementsUiState.Loading)
    val state: StateFlow<StockMovementsUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * A null type is stored as given; in Loading or Error the selection is ignored.
     */
    fun onTypeSelected(type: MovementType?) {
        val current = _state.value
        if (current is StockMovementsUiState.Content) {
            _state.value = current.copy(selectedType = type)
        }
    }

    private suspend fun load() {
        _state.value = StockMovementsUiState.Loading
        // The currency is checked before fetching because Content needs it, so with no session no
        // fetch is made.
        val currency = sessionRepository.currentOrNull()?.currency
        if (currency == null) {
            _state.value = StockMovementsUiState.Error("You're not signed in.")
            return
        }

        when (val result = repository.getAll()) {
            is ApiResult.Success -> {
                // Newest first; movements without a timestamp sort last
                val sorted = result.data.sortedByDescending { it.createdAt?.millis }
                // Built without selectedType, so a filter chosen before a retry does not carry
                // over into the new content.
                _state.value = StockMovementsUiState.Content(
                    movements = sorted,
                    currency = currency
                )
            }
            is ApiResult.Error -> {
                _state.value = StockMovementsUiState.Error(result.error.toUserMessage())
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = container()
                StockMovementsViewModel(
                    repository = c.stockMovementsRepository,
                    sessionRepository = c.sessionRepository
                )
            }
        }
    }
}
