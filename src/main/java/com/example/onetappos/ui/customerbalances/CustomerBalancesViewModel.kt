/*
 * Loads the customer balance list, derives receivable and credit totals, and publishes the result
 * as one UI state stream that also carries the add-customer form. Every screen event goes through
 * updateContent, which only edits the state while it is Content, so events that arrive during
 * Loading or Error are ignored. Submitting validates the first name locally, then in a coroutine
 * reads the session, creates the customer under its organization and, if an opening balance was
 * entered, posts it as an adjustment. On success it closes the form and reloads the list.
 */
package com.example.onetappos.ui.customerbalances

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CustomerBalancesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.Money
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CustomerBalancesViewModel(
    private val repository: CustomerBalancesRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    /**
     * The single source of truth for the screen. load and every form handler write it, so
     * whichever writes last decides what is shown.
     */
    private val _state = MutableStateFlow<CustomerBalancesUiState>(CustomerBalancesUiState.Loading)
    val state: StateFlow<CustomerBalancesUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // Setting Loading first also turns form events into no-ops until the new result arrives,
        // because updateContent only acts on Content.
        _state.value = CustomerBalancesUiState.Loading
        when (val result = repository.getBalances()) {
            is ApiResult.Success -> {
                val customers = result.data
                // Receivables are what customers owe (positive balances); credits are what the shop
                // owes them (negative balances), summed as positive amounts. Zero balances count
                // toward neither: balances 50, -20, 0 and -5 give receivables 50 and credits 25.
                val totalReceivables = customers
                    .filter { it.balance > Money.ZERO }
                    .fold(Money.ZERO) { acc, c -> acc + c.balance }
                val totalCredits = customers
                    .filter { it.balance < Money.ZERO }
                    .fold(Money.ZERO) { acc, c -> acc - c.balance }
                // A fresh Content is built here, so form values held in the previous Content are
                // not carried over and take the defaults of Content.
                _state.value = CustomerBalancesUiState.Content(
                    balances = customers,
                    totalReceivables = totalReceivables,
                    totalCredits = totalCredits,
                )
            }
            is ApiResult.Error -> _state.value = CustomerBalancesUiState.Error(result.error.toUserMessage())
        }
    }

    private fun updateContent(transform: (CustomerBalancesUiState.Content) -> CustomerBalancesUiState.Content) {
        // Any state other than Content ends the call without writing anything.
        val current = _state.value as? CustomerBalancesUiState.Content ?: return
        _state.value = transform(current)
    }

    fun onCategorySelected(category: BalanceCategory?) = updateContent { it.copy(selectedCategory = category) }

    fun onShowAddCustomer() = updateContent { it.copy(showAddCustomer = true) }

    fun onDismissAddCustomer() = updateContent {
        it.copy(
            showAddCustomer = false,
            newCustomerFirstName = "",
            newCustomerLastName = "",
            newCustomerPhone = "",
            newCustomerEmail = "",
            newCustomerOpeningBalance = "",
            isSavingCustomer = false,
            addCustomerError = null,
        )
    }

    /**
     * Only first-name edits clear `addCustomerError`, because the blank first name is the only error
     * checked locally.
     */
    fun onNewCustomerFirstNameChange(text: String) = updateContent { it.copy(newCustomerFirstName = text, addCustomerError = null) }

    fun onNewCustomerLastNameChange(text: String) = updateContent { it.copy(newCustomerLastName = text) }

    fun onNewCustomerPhoneChange(text: String) = updateContent { it.copy(newCustomerPhone = text) }

    fun onNewCustomerEmailChange(text: String) = updateContent { it.copy(newCustomerEmail = text) }

    fun onNewCustomerOpeningBalanceChange(text: String) = updateContent { it.copy(newCustomerOpeningBalance = text) }

    fun submitNewCustomer() {
        // This snapshot is what the coroutine sends, so edits typed while the save is running do
        // not change the request.
        val current = _state.value as? CustomerBalancesUiState.Content ?: return
        if (current.newCustomerFirstName.isBlank()) {
            updateContent { it.copy(addCustomerError = "First name is required") }
            return
        }
        // `isSavingCustomer` is set before the coroutine starts, so the UI reflects it at once.
        updateContent { it.copy(isSavingCustomer = true, addCustomerError = null) }

        viewModelScope.launch {
            val me = sessionRepository.currentOrNull()
            if (me == null) {
                // The form stays open with its input, so the user can submit again after signing
                // in.
                updateContent { it.copy(isSavingCustomer = false, addCustomerError = "You're not signed in.") }
                return@launch
            }

            val created = repository.createCustomer(
                firstName = current.newCustomerFirstName.trim(),
                lastName = current.newCustomerLastName.trim(),
                phone = current.newCustomerPhone.trim(),
                email = current.newCustomerEmail.trim(),
                organizationId = me.organizationId,
            )
            when (created) {
                is ApiResult.Error -> {
                    // The typed input is kept, so a resubmit sends the same fields again.
                    updateContent { it.copy(isSavingCustomer = false, addCustomerError = created.error.toUserMessage()) }
                    return@launch
                }
                is ApiResult.Success -> {
                    // Blank or unparsable text gives null and, like 0, skips the adjustment.
                    // toLong drops the fraction toward zero: "12.7" posts Money(12), and "-30"
                    // posts Money(-30), which the totals count as a credit.
                    val openingBalance = current.newCustomerOpeningBalance.toDoubleOrNull()
                    if (openingBalance != null && openingBalance != 0.0) {
                        val adjusted = repository.adjustBalance(created.data.id, Money(openingBalance.toLong()), "Opening balance")
                        if (adjusted is ApiResult.Error) {
                            // The customer exists now, so the list reloads to show them, and the form
                            // reopens empty with the error, where a resubmit cannot add them twice.
                            load()
                            // If the reload above failed, the state is Error, so this update does
                            // nothing and the message is not shown.
                            updateContent { it.copy(showAddCustomer = true, addCustomerError = "${current.newCustomerFirstName.trim()} was added, but the opening balance was not saved: ${adjusted.error.toUserMessage()}") }
                            return@launch
                        }
                    }
                }
            }
            // Reached after a successful create, with or without an opening balance. The form is
            // cleared and hidden before the list reloads to include the new customer.
            onDismissAddCustomer()
            load()
        }
    }

    companion object {
        /**
         * Takes both repositories from the app container when the ViewModel provider asks for an
         * instance.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                CustomerBalancesViewModel(
                    repository = container.customerBalancesRepository,
                    sessionRepository = container.sessionRepository,
                )
            }
        }
    }
}
