package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.StockDto

/**
 * UI state for a single stock location's stock list.
 *
 * [Content.stocks] keeps only stock records with a loaded `product`, sorted by product name.
 */
sealed interface StockLocationDetailUiState {
    data object Loading : StockLocationDetailUiState
    /** [currency] is resolved once per load and shared by every stock row. */
    data class Content(val stocks: List<StockDto>, val currency: String) : StockLocationDetailUiState
    /**
     * [message] already holds user-facing text made by toUserMessage in the view model.
     */
    data class Error(val message: String) : StockLocationDetailUiState
}
