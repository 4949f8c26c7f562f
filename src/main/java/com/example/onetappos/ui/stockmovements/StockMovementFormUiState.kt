/*
 * Holds the stock-movement form's state: loading, an error message, or an editable Content
 * snapshot. Content keeps the chosen movement type with the loaded locations and products. From
 * that type it derives which location pickers and the reason field are shown, and which location
 * kinds each picker offers. The FROM and TO selections are stored only as ids and resolved against
 * the locations list on every read, so an id not in the list resolves to null.
 */
package com.example.onetappos.ui.stockmovements

import com.example.onetappos.data.model.AdjustmentReason
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.StockLocationDto

sealed interface StockMovementFormUiState {
    data object Loading : StockMovementFormUiState

    /**
     * The defaults describe an ISSUE with no locations selected and a single starting line item.
     */
    data class Content(
        val type: MovementType = MovementType.ISSUE,
        val locations: List<StockLocationDto> = emptyList(),
        val products: List<ProductDto> = emptyList(),
        val fromLocationId: String? = null,
        val toLocationId: String? = null,
        /** product id -> current stock at the selected FROM location. */
        val stockAtFromLocation: Map<String, Double> = emptyMap(),
        val items: List<MovementLineItem> = listOf(MovementLineItem("0")),
        val description: String = "",
        val reason: AdjustmentReason? = null,
        val isSubmitting: Boolean = false,
        val formError: String? = null,
    ) : StockMovementFormUiState {
        /**
         * PRODUCTION hides the FROM picker and SALE hides the TO picker, matching the empty
         * allowed-kind sets below. Only ADJUSTMENT shows the reason field.
         */
        val shouldShowFrom: Boolean get() = type != MovementType.PRODUCTION
        val shouldShowTo: Boolean get() = type != MovementType.SALE
        val shouldShowReason: Boolean get() = type == MovementType.ADJUSTMENT

        val contextLabel: String
            get() = when (type) {
                MovementType.PRODUCTION -> "Producing new stock into a location."
                MovementType.ISSUE -> "Issuing stock from a store to an agent."
                MovementType.SALE -> "Recording a sale made by an agent."
                MovementType.RETURN -> "Agent returning stock to a store."
                MovementType.ADJUSTMENT -> "Write off (From) or record found stock (To)."
            }

        /** Allowed FROM location kinds for the chosen type: issue from a store; returns come from an agent. */
        private val allowedFromTypes: Set<String>
            get() = when (type) {
                MovementType.PRODUCTION -> emptySet()
                MovementType.ISSUE -> setOf("STORE")
                MovementType.SALE -> setOf("AGENT")
                MovementType.RETURN -> setOf("AGENT")
                MovementType.ADJUSTMENT -> setOf("STORE", "AGENT")
            }

        /** Allowed TO location kinds: issue lands at an agent; returns are received at a store. */
        private val allowedToTypes: Set<String>
            get() = when (type) {
                MovementType.PRODUCTION -> setOf("STORE")
                MovementType.ISSUE -> setOf("AGENT")
                MovementType.SALE -> emptySet()
                MovementType.RETURN -> setOf("STORE")
                MovementType.ADJUSTMENT -> setOf("STORE", "AGENT")
            }

        /**
         * Each location's type is compared to the allowed kinds as an exact string. For PRODUCTION
         * the set is empty, so this list is empty too.
         */
        val fromLocationOptions: List<StockLocationDto>
            get() = locations.filter { it.type in allowedFromTypes }

        val toLocationOptions: List<StockLocationDto>
            get() = locations.filter { it.type in allowedToTypes }

        /**
         * Each lookup scans the list on every call and returns null when the id is null or not
         * found.
         */
        val fromLocation: StockLocationDto? get() = locations.find { it.id == fromLocationId }
        val toLocation: StockLocationDto? get() = locations.find { it.id == toLocationId }
        /**
         * Falls back to the prompt text when the id is null or matches no loaded product.
         */
        fun productName(id: String?): String = products.find { it.id == id }?.name ?: "Choose a product"
    }

    data class Error(val message: String) : StockMovementFormUiState
}
