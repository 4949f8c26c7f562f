/*
 * Models the expense category picker as exactly one of three states: loading, loaded content with
 * in-progress form details, or a failure message.
 */
package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.ExpenseCategoryDto

sealed interface ExpenseCategoryPickerState {
    data object Loading : ExpenseCategoryPickerState

    /**
     * Categories plus the draft new name, a submit flag, the id being deleted (null when none) and
     * an optional error, all defaulting to idle.
     */
    data class Content(
        val categories: List<ExpenseCategoryDto>,
        val newName: String = "",
        val isSubmitting: Boolean = false,
        val deletingId: String? = null,
        val errorMessage: String? = null
    ) : ExpenseCategoryPickerState

    data class Error(val message: String) : ExpenseCategoryPickerState
}
