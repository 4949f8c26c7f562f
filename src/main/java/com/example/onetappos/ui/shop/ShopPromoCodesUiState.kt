/*
 * Screen state for promo codes: loading, an error message, or the loaded codes plus an optional
 * form state that defaults to null.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.PromoCodeDto

sealed interface ShopPromoCodesUiState {
    data object Loading : ShopPromoCodesUiState
    data class Content(
        val codes: List<PromoCodeDto>,
        val form: PromoCodeFormState? = null
    ) : ShopPromoCodesUiState
    data class Error(val message: String) : ShopPromoCodesUiState
}
