/*
 * Signals one-off expense form outcomes; Saved is the only case.
 */
package com.example.onetappos.ui.expenses

sealed interface ExpenseFormEvent {
    data object Saved : ExpenseFormEvent
}
