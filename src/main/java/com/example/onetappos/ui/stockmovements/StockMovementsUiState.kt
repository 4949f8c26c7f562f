/*
 * Represents the movements list screen as loading, an error message, or loaded content with a
 * currency and an optional type filter.
 */
package com.example.onetappos.ui.stockmovements

import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.StockMovementDto

sealed interface StockMovementsUiState {
    data object Loading : StockMovementsUiState

    data class Content(
        val movements: List<StockMovementDto>,
        val currency: String,
        val selectedType: MovementType? = null,
    ) : StockMovementsUiState {
        /**
         * Recomputed on each read. A null selectedType shows every movement; otherwise only
         * movements of that type are shown.
         */
        val filtered: List<StockMovementDto>
            get() = if (selectedType == null) movements else movements.filter { it.type == selectedType }
    }

    data class Error(val message: String) : StockMovementsUiState
}
