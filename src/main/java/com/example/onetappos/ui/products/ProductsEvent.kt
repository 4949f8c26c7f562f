package com.example.onetappos.ui.products

/** UI events for the products screen. */
sealed interface ProductsEvent {
    /**
     * Carries no data, so one shared instance serves every emission.
     */
    data object StockAdded : ProductsEvent
}
