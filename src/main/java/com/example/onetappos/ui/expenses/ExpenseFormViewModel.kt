/*
 * Runs a form that creates a new expense or edits an existing one. The form fields live in one
 * state flow, and every change replaces that state through updateState. When editing, init looks
 * up the full vendor from the vendor id on the expense. On submit, the form is checked, a request
 * is built and sent as an update if an existing expense was passed in, otherwise as a create.
 * Success is reported once as a Saved event; failure clears isSaving and shows an error message.
 */
package com.example.onetappos.ui.expenses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ExpensesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.data.model.CreateExpenseRequest
import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ExpenseFormViewModel(
    private val repository: ExpensesRepository,
    private val usersRepository: UsersRepository,
    private val sessionRepository: SessionRepository,
    private val existingExpense: ExpenseDto?,
) : ViewModel() {

    /**
     * The amount is prefilled as the raw whole-shilling integer, so parseMoneyInput reads it back
     * unchanged. For example, Money(1250) becomes "1250", which parses back to Money(1250).
     */
    private val _state = MutableStateFlow(
        ExpenseFormUiState(
            isEditing = existingExpense != null,
            category = existingExpense?.expenseCategory,
            invoiceId = existingExpense?.invoiceId.orEmpty(),
            amountText = existingExpense?.amount?.shillings?.toString().orEmpty(),
            description = existingExpense?.description.orEmpty(),
        ),
    )
    val state: StateFlow<ExpenseFormUiState> = _state

    /**
     * Because the channel is buffered, send only suspends when the buffer is full, and Saved waits
     * there until a collector reads it. receiveAsFlow hands each event to just one collector.
     */
    private val _events = Channel<ExpenseFormEvent>(Channel.BUFFERED)
    val events: Flow<ExpenseFormEvent> = _events.receiveAsFlow()

    init {
        // Resolve the edited expense's vendor from the vendor list.
        existingExpense?.vendorId?.let { vendorId ->
            viewModelScope.launch {
                // If the fetch fails or no vendor has a matching id, vendor stays null, and submit
                // rejects the form until the user picks one.
                val vendors = usersRepository.getVendors()
                if (vendors is ApiResult.Success) {
                    vendors.data.firstOrNull { it.id == vendorId }?.let { vendor ->
                        updateState { it.copy(vendor = vendor) }
                    }
                }
            }
        }
    }

    private fun updateState(transform: (ExpenseFormUiState) -> ExpenseFormUiState) {
        _state.value = transform(_state.value)
    }

    fun onCategorySelected(category: ExpenseCategoryDto) =
        updateState { it.copy(category = category, errorMessage = null) }

    fun onVendorSelected(vendor: UserDto) = updateState { it.copy(vendor = vendor, errorMessage = null) }

    fun onInvoiceIdChange(text: String) = updateState { it.copy(invoiceId = text, errorMessage = null) }

    fun onAmountChange(text: String) = updateState { it.copy(amountText = text, errorMessage = null) }

    /**
     * Unlike the other field handlers, this one leaves any errorMessage in place.
     */
    fun onDescriptionChange(text: String) = updateState { it.copy(description = text) }

    fun submit() {
        // The request below is built from this snapshot, so edits made while the launch is running
        // do not change what is sent.
        val current = _state.value
        val category = current.category
        val vendor = current.vendor
        // Only blank amount text is rejected. Text with no digits, such as "abc", passes this
        // check and parses to Money(0).
        if (category == null || vendor == null || current.amountText.isBlank()) {
            updateState { it.copy(errorMessage = "Fill in category, vendor, and amount.") }
            return
        }

        updateState { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            // Invoice id and description are trimmed, and a blank value is sent as null rather
            // than as an empty string.
            val request = CreateExpenseRequest(
                expenseCategoryId = category.id,
                invoiceId = current.invoiceId.trim().takeIf { it.isNotBlank() },
                vendorId = vendor.id,
                amount = parseMoneyInput(current.amountText),
                description = current.description.trim().takeIf { it.isNotBlank() },
            )
            // An existing expense selects an update by its id; a null one selects a create.
            val result = existingExpense
                ?.let { repository.updateExpense(it.id, request) }
                ?: repository.createExpense(request)
            when (result) {
                is ApiResult.Success -> _events.send(ExpenseFormEvent.Saved)
                is ApiResult.Error -> updateState {
                    // Resetting isSaving lets the user retry. On success the flag stays set, and
                    // the Saved event ends the flow instead.
                    it.copy(isSaving = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets JSON with fields that ExpenseDto lacks still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Null JSON opens the form for a new expense. Malformed JSON makes decodeFromString throw
         * when the ViewModel is created.
         */
        fun factory(existingExpenseJson: String?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                ExpenseFormViewModel(
                    repository = container.expensesRepository,
                    usersRepository = container.usersRepository,
                    sessionRepository = container.sessionRepository,
                    existingExpense = existingExpenseJson?.let { json.decodeFromString<ExpenseDto>(it) },
                )
            }
        }
    }
}
