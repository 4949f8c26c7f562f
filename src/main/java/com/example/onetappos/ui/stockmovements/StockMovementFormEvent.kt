/*
 * Defines one-time events from the stock movement form; Saved is the only one.
 */
package com.example.onetappos.ui.stockmovements

sealed interface StockMovementFormEvent {
    data object Saved : StockMovementFormEvent
}
