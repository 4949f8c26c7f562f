/*
 * Models settings as loading, as content holding one flag per organization switch, or as an error
 * message.
 */
package com.example.onetappos.ui.settings

sealed interface SettingsUiState {
    data object Loading : SettingsUiState

    /**
     * savingToggle and printerName default to null, so leaving them out marks no toggle and no
     * printer.
     */
    data class Content(
        val useVariants: Boolean,
        val useCompareAtPrice: Boolean,
        val usePromoCodes: Boolean,
        val showStockMovements: Boolean,
        val showStockLocations: Boolean,
        val showExpenses: Boolean,
        val showCustomerBalances: Boolean,
        val savingToggle: OrganizationToggle? = null,
        val printerName: String? = null,
    ) : SettingsUiState

    data class Error(val message: String) : SettingsUiState
}
