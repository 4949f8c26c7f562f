/*
 * Models the shop settings screen as exactly one of four states: loading, a failed load with its
 * message, a form for creating a shop, or a form for editing one; both form states hold draft
 * field values, busy flags and an optional inline error.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ShopDto
import com.example.onetappos.data.model.StockLocationDto

sealed interface ShopSettingsUiState {
    data object Loading : ShopSettingsUiState

    data class Error(
        val message: String,
    ) : ShopSettingsUiState

    /**
     * Starts with blank name and slug and no stock location, so stockLocationId stays null until
     * one is picked from locations.
     */
    data class CreateShop(
        val locations: List<StockLocationDto>,
        val name: String = "",
        val slug: String = "",
        val stockLocationId: String? = null,
        val isSaving: Boolean = false,
        val errorMessage: String? = null,
    ) : ShopSettingsUiState

    /**
     * Every editable field defaults from shop, with absent optional text turned into empty strings
     * while bannerUrl and logoUrl stay nullable, so edits change copies and shop keeps the loaded
     * values.
     */
    data class EditShop(
        val shop: ShopDto,
        val locations: List<StockLocationDto>,
        val products: List<ProductDto>,
        val name: String = shop.name,
        val slug: String = shop.slug,
        val description: String = shop.description.orEmpty(),
        val bannerUrl: String? = shop.bannerUrl,
        val logoUrl: String? = shop.logoUrl,
        val announcementMessage: String = shop.announcementMessage.orEmpty(),
        val aboutMarkdown: String = shop.aboutMarkdown.orEmpty(),
        val heroProductId: String = shop.heroProductId.orEmpty(),
        val stockLocationId: String = shop.stockLocationId,
        val phone: String = shop.phone.orEmpty(),
        val email: String = shop.email.orEmpty(),
        val primaryColor: String = shop.primaryColor.orEmpty(),
        val secondaryColor: String = shop.secondaryColor.orEmpty(),
        val accentColor: String = shop.accentColor.orEmpty(),
        val acceptsCashOnDelivery: Boolean = shop.acceptsCashOnDelivery,
        val acceptsMobileMoney: Boolean = shop.acceptsMobileMoney,
        val isUploadingBanner: Boolean = false,
        val isUploadingLogo: Boolean = false,
        val isTogglingOnline: Boolean = false,
        val isSaving: Boolean = false,
        val errorMessage: String? = null,
    ) : ShopSettingsUiState
}
