/*
 * Drives a customer detail screen by loading the customer's balance, payments, sales and manual
 * adjustments, merging them into one history sorted newest first, and exposing the result as a
 * StateFlow that is Loading, Error or Content. The payment, manual-charge and delete forms edit
 * the Content state through updateContent, which ignores calls while the state is anything else. A
 * successful payment or charge sends a one-shot event and then reloads, so the fresh Content
 * replaces the form state. A load runs on creation and again on each retry.
 */
package com.example.onetappos.ui.customerbalances

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CustomerBalancesRepository
import com.example.onetappos.data.SalesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.Money
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class CustomerDetailViewModel(
    private val customerBalancesRepository: CustomerBalancesRepository,
    private val salesRepository: SalesRepository,
    private val sessionRepository: SessionRepository,
    private val customerId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<CustomerDetailUiState>(CustomerDetailUiState.Loading)
    val state: StateFlow<CustomerDetailUiState> = _state

    /**
     * A channel rather than a StateFlow, so each event reaches a single collector once; with a
     * buffer, send does not wait for a collector until the buffer is full.
     */
    private val _events = Channel<CustomerDetailEvent>(Channel.BUFFERED)
    val events: Flow<CustomerDetailEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Starts at Loading each time, so a reload also drops any form input and submitting flags held
     * in the previous Content.
     */
    private suspend fun load() {
        _state.value = CustomerDetailUiState.Loading
        // With no session, the state becomes Error and no repository is called.
        val session = sessionRepository.currentOrNull() ?: run {
            _state.value = CustomerDetailUiState.Error("You're not signed in.")
            return
        }

        // The four requests run one after another in this coroutine, and each result is matched
        // exhaustively as Success or Error below.
        val balanceResult = customerBalancesRepository.getBalance(customerId)
        val paymentsResult = customerBalancesRepository.getPayments(customerId)
        val salesResult = salesRepository.getSales(session.organizationId, customerId)
        val adjustmentsResult = customerBalancesRepository.getAdjustments(customerId)

        val balanceValue = when (balanceResult) {
            is ApiResult.Success -> balanceResult.data
            is ApiResult.Error -> null
        }
        val payments = when (paymentsResult) {
            is ApiResult.Success -> paymentsResult.data
            is ApiResult.Error -> null
        }
        val sales = when (salesResult) {
            is ApiResult.Success -> salesResult.data
            is ApiResult.Error -> null
        }
        val adjustments = when (adjustmentsResult) {
            is ApiResult.Success -> adjustmentsResult.data
            is ApiResult.Error -> null
        }

        // Payments and sales are required for the history; without them, show the first error.
        val firstError = listOf(balanceResult, paymentsResult, salesResult, adjustmentsResult)
            .filterIsInstance<ApiResult.Error>()
            .firstOrNull()
        // Only payment or sales failures block the screen. If just the balance fails, Content
        // still shows, with a zero balance and a null customer. If just adjustments fail, the
        // history simply has no charges. When several fail, the message comes from the first error
        // in list order, so a balance error wins over a sales error.
        if (firstError != null && (payments == null || sales == null)) {
            _state.value = CustomerDetailUiState.Error(firstError.error.toUserMessage())
            return
        }

        val paymentItems = (payments ?: emptyList()).map { payment ->
            val date = (payment.date ?: payment.createdAt)?.millis ?: 0L
            HistoryItem(
                date = date,
                type = HistoryItemType.PAYMENT,
                description = "Payment${payment.reference?.let { " ($it)" } ?: ""}",
                amount = Money(-payment.amount.shillings),
            )
        }
        val saleItems = (sales ?: emptyList()).map { sale ->
            HistoryItem(
                date = sale.createdAt?.millis ?: 0L,
                type = HistoryItemType.SALE,
                description = "Sale: ${sale.items.size} items",
                amount = sale.totalAmount,
            )
        }
        val adjustmentItems = (adjustments ?: emptyList()).map { adjustment ->
            HistoryItem(
                date = adjustment.createdAt?.millis ?: 0L,
                type = HistoryItemType.ADJUSTMENT,
                description = adjustment.note?.let { "Manual charge: $it" } ?: "Manual charge",
                amount = adjustment.amount,
            )
        }
        // The sort is stable, so items with equal dates stay in concatenation order: payments,
        // then sales, then adjustments.
        val history = (paymentItems + saleItems + adjustmentItems).sortedByDescending { it.date }

        _state.value = CustomerDetailUiState.Content(
            customer = balanceValue?.customer,
            balance = balanceValue?.balance ?: Money.ZERO,
            history = history,
            payments = (payments ?: emptyList()).sortedByDescending { payment ->
                (payment.date ?: payment.createdAt)?.millis ?: 0L
            },
        )
    }

    // region payment
    fun onPaymentAmountChange(text: String) = updateContent {
        it.copy(paymentAmount = text, paymentError = null)
    }

    fun onPaymentReferenceChange(text: String) = updateContent {
        it.copy(paymentReference = text, paymentError = null)
    }

    fun submitPayment() {
        // Does nothing unless Content is showing.
        val content = state.value as? CustomerDetailUiState.Content ?: return
        // The amount is parsed as a Double and then truncated by toLong below, so "12.75" is
        // recorded as Money(12).
        val amount = content.paymentAmount.toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            updateContent { it.copy(paymentError = "Enter a valid amount") }
            return
        }
        // The submitting flag is set before launching the coroutine, while the state is still
        // Content.
        updateContent { it.copy(isSubmittingPayment = true, paymentError = null) }
        viewModelScope.launch {
            val session = sessionRepository.currentOrNull() ?: run {
                updateContent { it.copy(isSubmittingPayment = false, paymentError = "You're not signed in.") }
                return@launch
            }
            // Reads the Content captured before the launch, so edits made during the request are
            // not sent. A blank reference becomes null.
            val reference = content.paymentReference.trim().takeIf { it.isNotBlank() }
            when (val result = customerBalancesRepository.addPayment(
                amount = Money(amount.toLong()),
                reference = reference,
                customerId = customerId,
                agentId = session.userId,
                organizationId = session.organizationId,
            )) {
                is ApiResult.Success -> {
                    _events.send(CustomerDetailEvent.PaymentRecorded)
                    // The reload replaces Content, which clears isSubmittingPayment and the form
                    // fields.
                    load()
                }
                is ApiResult.Error -> updateContent {
                    it.copy(isSubmittingPayment = false, paymentError = result.error.toUserMessage())
                }
            }
        }
    }
    // endregion

    // region adjustment
    fun onAdjustmentAmountChange(text: String) = updateContent {
        it.copy(adjustmentAmount = text, adjustmentError = null)
    }

    fun onAdjustmentNoteChange(text: String) = updateContent {
        it.copy(adjustmentNote = text, adjustmentError = null)
    }

    fun submitAdjustment() {
        // Follows the same steps as submitPayment, but without a session lookup.
        val content = state.value as? CustomerDetailUiState.Content ?: return
        val amount = content.adjustmentAmount.toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            updateContent { it.copy(adjustmentError = "Enter a valid amount") }
            return
        }
        updateContent { it.copy(isSubmittingAdjustment = true, adjustmentError = null) }
        viewModelScope.launch {
            val note = content.adjustmentNote.trim().takeIf { it.isNotBlank() }
            when (val result = customerBalancesRepository.adjustBalance(
                customerId = customerId,
                amount = Money(amount.toLong()),
                note = note,
            )) {
                is ApiResult.Success -> {
                    _events.send(CustomerDetailEvent.AdjustmentRecorded)
                    // The reload clears isSubmittingAdjustment and the form fields, as it does
                    // after a payment.
                    load()
                }
                is ApiResult.Error -> updateContent {
                    it.copy(isSubmittingAdjustment = false, adjustmentError = result.error.toUserMessage())
                }
            }
        }
    }
    // endregion

    // region delete
    fun onShowDeleteConfirm() = updateContent { it.copy(showDeleteConfirm = true, deleteError = null) }

    fun onDismissDeleteConfirm() = updateContent { it.copy(showDeleteConfirm = false, deleteError = null) }

    fun confirmDelete() {
        // The state is updated only if Content is showing, but the delete request is launched in
        // every case.
        updateContent { it.copy(isDeleting = true, deleteError = null) }
        viewModelScope.launch {
            when (val result = customerBalancesRepository.deleteCustomer(customerId)) {
                is ApiResult.Success -> _events.send(CustomerDetailEvent.CustomerDeleted)
                is ApiResult.Error -> updateContent {
                    it.copy(isDeleting = false, deleteError = result.error.toUserMessage())
                }
            }
        }
    }
    // endregion

    private fun updateContent(transform: (CustomerDetailUiState.Content) -> CustomerDetailUiState.Content) {
        // Any state other than Content is left unchanged, so form callbacks made during Loading or
        // Error are dropped.
        val current = _state.value
        if (current is CustomerDetailUiState.Content) {
            _state.value = transform(current)
        }
    }

    companion object {
        /**
         * Builds a factory bound to one customerId. Each view model it creates gets its
         * repositories from the app container.
         */
        fun factory(customerId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                CustomerDetailViewModel(
                    customerBalancesRepository = container.customerBalancesRepository,
                    salesRepository = container.salesRepository,
                    sessionRepository = container.sessionRepository,
                    customerId = customerId,
                )
            }
        }
    }
}
