/*
 * Loading, a loaded list of locations, or an error message: the states of the stock locations
 * screen.
 */
package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.StockLocationDto

sealed interface StockLocationsUiState {
    data object Loading : StockLocationsUiState
    data class Content(val locations: List<StockLocationDto>) : StockLocationsUiState
    data class Error(val message: String) : StockLocationsUiState
}
