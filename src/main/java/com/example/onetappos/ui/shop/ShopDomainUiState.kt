/*
 * Models the domain-settings screen as exactly one of four states: loading, no shop, load error,
 * or content.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.ShopDto

sealed interface ShopDomainUiState {
    data object Loading : ShopDomainUiState

    data class NoShop(val message: String) : ShopDomainUiState

    data class Error(val message: String) : ShopDomainUiState

    /**
     * Its defaults describe an idle form: empty domain text, no target IP, no action running and
     * no error message.
     */
    data class Content(
        val shop: ShopDto,
        val targetIp: String? = null,
        val domainText: String = "",
        val isSaving: Boolean = false,
        val isVerifying: Boolean = false,
        val isRemoving: Boolean = false,
        val errorMessage: String? = null
    ) : ShopDomainUiState
}
