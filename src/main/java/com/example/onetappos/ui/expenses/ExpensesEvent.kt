package com.example.onetappos.ui.expenses

/**
 * One-shot results of a delete on the expenses list, shown as snackbars.
 */
sealed interface ExpensesEvent {
    data object DeleteSucceeded : ExpensesEvent

    data class DeleteFailed(val message: String) : ExpensesEvent
}
