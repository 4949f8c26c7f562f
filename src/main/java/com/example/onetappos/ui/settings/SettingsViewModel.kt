/*
 * Loads the organization's feature switches from the server and the printer name from the session
 * store into one UI state, then keeps that state in step with user edits. Each state update goes
 * through `_state`. One-off results of a save go through the `events` channel. A toggle flips its
 * switch at once, blocks further toggles until the save returns, and then either clears the busy
 * marker or restores the prior switches. The printer choice skips the server and is written only
 * to the session store.
 */
package com.example.onetappos.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Organization settings: the server-synced feature switches plus the
 * locally stored printer choice.
 */
class SettingsViewModel(
    private val repository: OrganizationRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    /**
     * Starts as Loading until the init request resolves to Content or Error; no later method here
     * returns it to Loading.
     */
    private val _state = MutableStateFlow<SettingsUiState>(SettingsUiState.Loading)
    val state: StateFlow<SettingsUiState> = _state

    /**
     * The buffered channel lets `send` return without waiting while the screen is not collecting.
     * `receiveAsFlow` hands each event to just one collector.
     */
    private val _events = Channel<SettingsEvent>(Channel.BUFFERED)
    val events: Flow<SettingsEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Read before the network call; null when there is no current session or no printer
            // saved.
            val printerName = sessionRepository.currentOrNull()?.printerName
            when (val result = repository.getMyOrganization()) {
                is ApiResult.Success -> _state.value = SettingsUiState.Content(
                    useVariants = result.data.useVariants,
                    useCompareAtPrice = result.data.useCompareAtPrice,
                    usePromoCodes = result.data.usePromoCodes,
                    showStockMovements = result.data.showStockMovements,
                    showStockLocations = result.data.showStockLocations,
                    showExpenses = result.data.showExpenses,
                    showCustomerBalances = result.data.showCustomerBalances,
                    printerName = printerName,
                )
                is ApiResult.Error -> _state.value = SettingsUiState.Error(result.error.toUserMessage())
            }
        }
    }

    /** Saves a newly-picked printer into the session store only. */
    fun savePrinter(address: String, name: String) {
        (_state.value as? SettingsUiState.Content)?.let {
            // The visible name changes only once Content is showing, but the save below runs in
            // every state.
            _state.value = it.copy(printerName = name)
        }
        viewModelScope.launch { sessionRepository.updatePrinter(address, name) }
    }

    fun onToggleVariants() = toggle(OrganizationToggle.VARIANTS)
    fun onToggleCompareAtPrice() = toggle(OrganizationToggle.COMPARE_AT_PRICE)
    fun onTogglePromoCodes() = toggle(OrganizationToggle.PROMO_CODES)
    fun onToggleStockMovementsShown() = toggle(OrganizationToggle.STOCK_MOVEMENTS)
    fun onToggleStockLocationsShown() = toggle(OrganizationToggle.STOCK_LOCATIONS)
    fun onToggleExpensesShown() = toggle(OrganizationToggle.EXPENSES)
    fun onToggleCustomerBalancesShown() = toggle(OrganizationToggle.CUSTOMER_BALANCES)

    /** Optimistically flips exactly one of the seven organization switches,
     * leaving the others untouched, then persists all of them via
     * `repository.updateToggles`. Ignored while another save is in flight. */
    private fun toggle(which: OrganizationToggle) {
        // Toggles before loading finishes, or after a load error, do nothing.
        val current = _state.value as? SettingsUiState.Content ?: return
        // Prevents overlapping saves, so each request's rollback baseline stays valid.
        if (current.savingToggle != null) return

        // `x xor true` flips and `x xor false` keeps, so only the chosen field changes. For
        // example, with EXPENSES, `showExpenses` true becomes false and every other field keeps
        // its value.
        val next = current.copy(
            useVariants = current.useVariants xor (which == OrganizationToggle.VARIANTS),
            useCompareAtPrice = current.useCompareAtPrice xor (which == OrganizationToggle.COMPARE_AT_PRICE),
            usePromoCodes = current.usePromoCodes xor (which == OrganizationToggle.PROMO_CODES),
            showStockMovements = current.showStockMovements xor (which == OrganizationToggle.STOCK_MOVEMENTS),
            showStockLocations = current.showStockLocations xor (which == OrganizationToggle.STOCK_LOCATIONS),
            showExpenses = current.showExpenses xor (which == OrganizationToggle.EXPENSES),
            showCustomerBalances = current.showCustomerBalances xor (which == OrganizationToggle.CUSTOMER_BALANCES),
            savingToggle = which,
        )
        // Optimistic: the switch flips immediately.
        _state.value = next

        // The request sends all seven values, not just the one that changed.
        viewModelScope.launch {
            when (
                val result = repository.updateToggles(
                    useVariants = next.useVariants,
                    useCompareAtPrice = next.useCompareAtPrice,
                    usePromoCodes = next.usePromoCodes,
                    showStockMovements = next.showStockMovements,
                    showStockLocations = next.showStockLocations,
                    showExpenses = next.showExpenses,
                    showCustomerBalances = next.showCustomerBalances,
                )
            ) {
                is ApiResult.Success -> {
                    // The cast holds because once Content is shown, every write in this class
                    // stores another Content.
                    _state.value = (_state.value as SettingsUiState.Content).copy(savingToggle = null)
                    _events.send(SettingsEvent.Saved)
                }
                is ApiResult.Error -> {
                    // Roll back to the switches as they were before this toggle, keeping a printer
                    // picked during the save.
                    _state.value = current.copy(savingToggle = null, printerName = (_state.value as SettingsUiState.Content).printerName)
                    // The message is built from the repository error, and the rollback has already
                    // been applied when the event is sent.
                    _events.send(SettingsEvent.SaveFailed(result.error.toUserMessage()))
                }
            }
        }
    }

    /**
     * The factory takes both repositories from the shared container when the ViewModel is first
     * created.
     */
    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                SettingsViewModel(container.organizationRepository, container.sessionRepository)
            }
        }
    }
}
