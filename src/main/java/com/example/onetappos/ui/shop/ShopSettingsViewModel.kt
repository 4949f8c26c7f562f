/*
 * Runs a shop settings screen that either creates a shop or edits an existing one, exposing one
 * StateFlow whose value moves among Loading, CreateShop, EditShop and Error. Loading fetches the
 * shop: success opens the edit form with store locations and the organization's products, an HTTP
 * 404 opens the create form, and any other failure shows Error. Field callbacks change the current
 * form through copy, but only while the state is of the matching form type. Network actions set a
 * busy flag, run in viewModelScope, then either replace the state with the server's shop or write
 * an error message.
 */
package com.example.onetappos.ui.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiError
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CloudinaryRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.model.UpdateShopRequest
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/** Create URL-safe slug from shop name */
fun String.toSlug(): String = trim().lowercase()
    .replace(Regex("[^a-z0-9]+"), "-")   // spaces & symbols → -
    .trim('-')

/**
 * Built through Factory; loading starts in init, so a new instance always begins in Loading.
 */
class ShopSettingsViewModel(
    private val shopRepository: ShopRepository,
    private val stockRepository: StockRepository,
    private val productsRepository: ProductsRepository,
    private val sessionRepository: SessionRepository,
    private val cloudinaryRepository: CloudinaryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ShopSettingsUiState>(ShopSettingsUiState.Loading)
    val state: StateFlow<ShopSettingsUiState> = _state

    // retry repeats the same load, which first shows Loading again.
    init { viewModelScope.launch { load() } }

    fun retry() { viewModelScope.launch { load() } }

    private suspend fun load() {
        _state.value = ShopSettingsUiState.Loading
        when (val shopResult = shopRepository.getMyShop()) {
            is ApiResult.Success -> {
                // A failed location fetch gives an empty list here rather than an Error state.
                val locations = stockRepository.getAllLocations().storeLocations()
                val orgId = sessionRepository.currentOrNull()?.organizationId
                // Products stay empty when there is no session, no organizationId, or the product
                // fetch fails.
                val products = orgId?.let { productsRepository.getProducts(it).successOrNull() }.orEmpty()
                _state.value = ShopSettingsUiState.EditShop(shopResult.data, locations, products)
            }
            is ApiResult.Error -> {
                // Only an HTTP 404 means there is no shop yet; other HTTP codes and non-HTTP
                // errors go to the Error state.
                val notFound = shopResult.error is ApiError.Http && shopResult.error.code == 404
                if (notFound) {
                    val locations = stockRepository.getAllLocations().storeLocations()
                    _state.value = ShopSettingsUiState.CreateShop(locations)
                } else {
                    _state.value = ShopSettingsUiState.Error(shopResult.error.toUserMessage())
                }
            }
        }
    }

    private fun <T> ApiResult<T>.successOrNull(): T? = (this as? ApiResult.Success)?.data

    // Keeps only locations whose type equals exactly "STORE"; a failed result yields an empty
    // list.
    private fun ApiResult<List<StockLocationDto>>.storeLocations(): List<StockLocationDto> =
        successOrNull().orEmpty().filter { it.type == "STORE" }

    // Turns null or whitespace-only text into null, e.g. "  " becomes null, so save sends absent
    // values instead of blanks.
    private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    /** A slug field's text as typed: a trailing "-" stays so the next word can follow; toSlug() trims it on submit. */
    private fun String.toTypedSlug(): String = lowercase().replace(Regex("[^a-z0-9]+"), "-").trimStart('-')

    // Returns without change when the state is not CreateShop, so a coroutine result that arrives
    // after the screen has left that state is dropped.
    private fun updateCreate(transform: ShopSettingsUiState.CreateShop.() -> ShopSettingsUiState.CreateShop) {
        val s = _state.value as? ShopSettingsUiState.CreateShop ?: return
        _state.value = s.transform()
    }

    private fun updateEdit(transform: ShopSettingsUiState.EditShop.() -> ShopSettingsUiState.EditShop) {
        val s = _state.value as? ShopSettingsUiState.EditShop ?: return
        _state.value = s.transform()
    }

    // --- Create ---
    fun onCreateNameChange(text: String) = updateCreate { copy(name = text, slug = text.toSlug()) }
    // Typing "My Shop " gives "my-shop-" here. Any later name edit regenerates the slug from the
    // name and overwrites what was typed.
    fun onCreateSlugChange(text: String) = updateCreate { copy(slug = text.toTypedSlug()) }
    fun onCreateLocationSelected(locationId: String) = updateCreate { copy(stockLocationId = locationId) }

    // A blank name or a missing location sets a message and sends no request. The slug is not
    // checked, so a slug that reduces to "" is still sent.
    fun createShop() {
        val s = _state.value as? ShopSettingsUiState.CreateShop ?: return
        if (s.name.isBlank() || s.stockLocationId == null) {
            updateCreate { copy(errorMessage = "Enter a shop name and choose a stock location") }
            return
        }
        updateCreate { copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            // Uses the snapshot s taken before launch. On success the edit form opens with an
            // empty products list, because products are loaded only by load.
            when (val r = shopRepository.createShop(s.name.trim(), s.slug.toSlug(), s.stockLocationId)) {
                is ApiResult.Success -> _state.value = ShopSettingsUiState.EditShop(r.data, s.locations, emptyList())
                is ApiResult.Error -> updateCreate { copy(isSaving = false, errorMessage = r.error.toUserMessage()) }
            }
        }
    }

    // --- Edit ---
    fun onNameChange(text: String) = updateEdit { copy(name = text, errorMessage = null) }
    fun onSlugChange(text: String) = updateEdit { copy(slug = text.toTypedSlug(), errorMessage = null) }
    // Unlike the name and slug setters, these setters leave any existing errorMessage in place.
    fun onDescriptionChange(text: String) = updateEdit { copy(description = text) }
    fun onAnnouncementChange(text: String) = updateEdit { copy(announcementMessage = text) }
    fun onAboutChange(text: String) = updateEdit { copy(aboutMarkdown = text) }
    fun onHeroProductChange(productId: String) = updateEdit { copy(heroProductId = productId) }
    fun onStockLocationChange(locationId: String) = updateEdit { copy(stockLocationId = locationId) }
    fun onPhoneChange(text: String) = updateEdit { copy(phone = text) }
    fun onEmailChange(text: String) = updateEdit { copy(email = text) }
    fun onPrimaryColorChange(text: String) = updateEdit { copy(primaryColor = text) }
    fun onSecondaryColorChange(text: String) = updateEdit { copy(secondaryColor = text) }
    fun onAccentColorChange(text: String) = updateEdit { copy(accentColor = text) }
    fun onAcceptsCashChange(value: Boolean) = updateEdit { copy(acceptsCashOnDelivery = value) }
    fun onAcceptsMobileMoneyChange(value: Boolean) = updateEdit { copy(acceptsMobileMoney = value) }

    // The isTogglingOnline check ignores taps while a toggle request is in flight. Only isOnline,
    // flipped from the shop's last known value, is sent.
    fun toggleOnline() {
        val s = _state.value as? ShopSettingsUiState.EditShop ?: return
        if (s.isTogglingOnline) return
        updateEdit { copy(isTogglingOnline = true, errorMessage = null) }
        viewModelScope.launch {
            // On success only shop is replaced, so unsaved form edits stay as they are.
            when (val r = shopRepository.updateShop(s.shop.id, UpdateShopRequest(isOnline = !s.shop.isOnline))) {
                is ApiResult.Success -> updateEdit { copy(isTogglingOnline = false, shop = r.data) }
                is ApiResult.Error -> updateEdit { copy(isTogglingOnline = false, errorMessage = r.error.toUserMessage()) }
            }
        }
    }

    // Uploads the file and stores the returned URL in bannerUrl. The URL reaches the shop only
    // when save sends it.
    fun onBannerSelected(file: File) {
        updateEdit { copy(isUploadingBanner = true) }
        viewModelScope.launch {
            when (val r = cloudinaryRepository.uploadImage(file)) {
                is ApiResult.Success -> updateEdit { copy(isUploadingBanner = false, bannerUrl = r.data) }
                is ApiResult.Error -> updateEdit { copy(isUploadingBanner = false, errorMessage = r.error.toUserMessage()) }
            }
        }
    }

    // Same flow as the banner, but it uses isUploadingLogo and logoUrl.
    fun onLogoSelected(file: File) {
        updateEdit { copy(isUploadingLogo = true) }
        viewModelScope.launch {
            when (val r = cloudinaryRepository.uploadImage(file)) {
                is ApiResult.Success -> updateEdit { copy(isUploadingLogo = false, logoUrl = r.data) }
                is ApiResult.Error -> updateEdit { copy(isUploadingLogo = false, errorMessage = r.error.toUserMessage()) }
            }
        }
    }

    // The request is built from the state as it was when save was called. Text fields are trimmed
    // and blanks become null.
    fun save() {
        val s = _state.value as? ShopSettingsUiState.EditShop ?: return
        updateEdit { copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            // For the slug, "my-shop-" becomes "my-shop", and "---" becomes "" and then null.
            val req = UpdateShopRequest(
                name = s.name.trim(),
                slug = s.slug.toSlug().nullIfBlank(),
                description = s.description.trim().nullIfBlank(),
                bannerUrl = s.bannerUrl,
                logoUrl = s.logoUrl,
                announcementMessage = s.announcementMessage.trim().nullIfBlank(),
                aboutMarkdown = s.aboutMarkdown.trim().nullIfBlank(),
                heroProductId = s.heroProductId.nullIfBlank(),
                stockLocationId = s.stockLocationId.nullIfBlank(),
                phone = s.phone.trim().nullIfBlank(),
                email = s.email.trim().nullIfBlank(),
                primaryColor = s.primaryColor.trim().nullIfBlank(),
                secondaryColor = s.secondaryColor.trim().nullIfBlank(),
                accentColor = s.accentColor.trim().nullIfBlank(),
                acceptsCashOnDelivery = s.acceptsCashOnDelivery,
                acceptsMobileMoney = s.acceptsMobileMoney,
            )
            // On success the edit state is rebuilt from the returned shop with the same locations
            // and products. On failure the typed values stay and an error message is shown.
            when (val r = shopRepository.updateShop(s.shop.id, req)) {
                is ApiResult.Success -> _state.value = ShopSettingsUiState.EditShop(r.data, s.locations, s.products)
                is ApiResult.Error -> updateEdit { copy(isSaving = false, errorMessage = r.error.toUserMessage()) }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Gets the repositories from container() when the ViewModel is first created; the
                // argument order follows the constructor.
                val c = container()
                ShopSettingsViewModel(c.shopRepository, c.stockRepository, c.productsRepository, c.sessionRepository, c.cloudinaryRepository)
            }
        }
    }
}
