/*
 * Represents delivery fee state as exactly one of four cases: Loading, Error, NoShop, or Content.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.DeliveryFeeMode

sealed interface ShopDeliveryUiState {
    data object Loading : ShopDeliveryUiState
    data class Error(val message: String) : ShopDeliveryUiState
    data class NoShop(val message: String) : ShopDeliveryUiState
    /**
     * Fees and the free threshold are held as text beside per-district rows, and isSaving defaults
     * to false with errorMessage null.
     */
    data class Content(
        val shopId: String,
        val mode: DeliveryFeeMode,
        val fixedFeeText: String,
        val fallbackFeeText: String,
        val freeThresholdText: String,
        val rows: List<DeliveryFeeRow>,
        val isSaving: Boolean = false,
        val errorMessage: String? = null,
    ) : ShopDeliveryUiState
}
