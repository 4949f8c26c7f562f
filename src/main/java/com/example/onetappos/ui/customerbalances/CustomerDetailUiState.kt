package com.example.onetappos.ui.customerbalances

import com.example.onetappos.data.model.CustomerPaymentDto
import com.example.onetappos.data.model.CustomerRefDto
import com.example.onetappos.data.model.Money

/**
 * UI state for the Customer Detail screen: an initial Loading,
 * a loaded Content (with per-form sub-states), or an Error.
 */
sealed interface CustomerDetailUiState {
    /** Initial load in progress, no content yet to render. */
    data object Loading : CustomerDetailUiState

    /**
     * Loaded customer detail. The customer, balance, history, and payments
     * are the loaded data; the remaining fields hold the state of the
     * payment, adjustment and delete forms.
     */
    data class Content(
        val customer: CustomerRefDto?,
        val balance: Money,
        val history: List<HistoryItem>,
        val payments: List<CustomerPaymentDto>,
        val paymentAmount: String = "",
        val paymentReference: String = "",
        val isSubmittingPayment: Boolean = false,
        val paymentError: String? = null,
        // ── Adjustment-side fields (parallel of payment row) ────────────
        val adjustmentAmount: String = "",
        val adjustmentNote: String = "",
        val isSubmittingAdjustment: Boolean = false,
        val adjustmentError: String? = null,
        // ── Delete-customer fields ────────────────────────────────────
        /** When true the delete confirmation dialog is shown. */
        val showDeleteConfirm: Boolean = false,
        /** Set while a delete is in progress. */
        val isDeleting: Boolean = false,
        /** Error message from a failed delete. */
        val deleteError: String? = null,
    ) : CustomerDetailUiState

    /** Failure outside a form submit, e.g. when the initial load fails. */
    data class Error(
        val message: String,
    ) : CustomerDetailUiState
}
