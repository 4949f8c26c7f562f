package com.example.onetappos.ui.stocklocations

/** One-shot event from the stock location form. */
sealed interface StockLocationFormEvent {
    /** The stock location was saved. */
    data object Saved : StockLocationFormEvent
}
