/*
 * Models the expenses screen as loading, an error message, or loaded content. Content holds the
 * full expense list, summary figures and filter inputs. Its derived lists are recomputed on every
 * read, so filters are changed by copying the state with new values.
 */
package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.data.model.Money

sealed interface ExpensesUiState {

    data object Loading : ExpensesUiState

    data class Error(
        val message: String
    ) : ExpensesUiState

    data class Content(
        val expenses: List<ExpenseDto>,
        val currency: String,
        val total: Money,
        val thisMonth: Money,
        val categoryCount: Int,

        val deletingId: String? = null,

        val searchQuery: String = "",
        val selectedCategoryId: String? = null,
        val onlyThisMonth: Boolean = false
    ) : ExpensesUiState {

        /**
         * One entry per category id among the loaded expenses, ordered by name; expenses with no
         * category add nothing.
         */
        val categories: List<ExpenseCategoryDto>
            get() = expenses
                .mapNotNull { it.expenseCategory }
                .distinctBy { it.id }
                .sortedBy { it.name }

        /**
         * An expense is kept only if it passes every active filter; a blank query, a null category
         * or a false month flag turns that filter off.
         */
        val filtered: List<ExpenseDto>
            get() = expenses
                .filter { exp ->
                    if (searchQuery.isNotBlank()) {
                        // Case-insensitive substring match where null fields never match, so query
                        // "fuel" keeps a description of "Fuel top-up".
                        val matchesCategory = exp.expenseCategory?.name?.contains(searchQuery, true) == true
                        val matchesInvoice = exp.invoiceId?.contains(searchQuery, true) == true
                        val matchesDescription = exp.description?.contains(searchQuery, true) == true
                        if (!(matchesCategory || matchesInvoice || matchesDescription)) return@filter false
                    }

                    if (selectedCategoryId != null) {
                        if (exp.expenseCategoryId != selectedCategoryId) return@filter false
                    }

                    if (onlyThisMonth) {
                        val millis = exp.createdAt
                        // With the month filter on, expenses without a creation time are dropped.
                        if (millis == null || !isThisMonth(millis)) return@filter false
                    }

                    true
                }
    }
}
