/*
 * Models the customer balances screen as loading, content or error. Content carries the balances,
 * both totals, an optional category filter and the add-customer form state, and filtered
 * recomputes the visible list from balances and selectedCategory on every read.
 */
package com.example.onetappos.ui.customerbalances

import com.example.onetappos.data.model.CustomerBalanceDto
import com.example.onetappos.data.model.Money

sealed interface CustomerBalancesUiState {

    data object Loading : CustomerBalancesUiState

    data class Content(
        val balances: List<CustomerBalanceDto>,
        val totalReceivables: Money,
        val totalCredits: Money,
        val selectedCategory: BalanceCategory? = null,

        val showAddCustomer: Boolean = false,
        val newCustomerFirstName: String = "",
        val newCustomerLastName: String = "",
        val newCustomerPhone: String = "",
        val newCustomerEmail: String = "",
        val newCustomerOpeningBalance: String = "",
        val isSavingCustomer: Boolean = false,
        val addCustomerError: String? = null
    ) : CustomerBalancesUiState {

        val filtered: List<CustomerBalanceDto>
            get() = when (selectedCategory) {
                null -> balances
                // Receivables are strictly positive and credits strictly negative, so a zero
                // balance appears only when no category is selected.
                BalanceCategory.RECEIVABLES -> balances.filter { it.balance > Money.ZERO }
                BalanceCategory.CREDITS -> balances.filter { it.balance < Money.ZERO }
            }
    }

    data class Error(val message: String) : CustomerBalancesUiState
}
