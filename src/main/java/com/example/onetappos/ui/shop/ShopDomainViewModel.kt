/*
 * Drives a screen for attaching a custom domain to the user's shop by exposing one StateFlow that
 * moves from Loading to either NoShop or Content. Loading runs on creation and again on retry. It
 * fetches the shop first and asks for the target IP only when a shop exists. Save, verify and
 * remove each set their own busy flag, call the repository in viewModelScope, then write the
 * returned shop back into Content. All edits go through updateContent, so they are dropped unless
 * the state is Content.
 */
package com.example.onetappos.ui.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.model.CustomDomainStatus
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ShopDomainViewModel(
    private val repository: ShopRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ShopDomainUiState>(ShopDomainUiState.Loading)
    val state: StateFlow<ShopDomainUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.value = ShopDomainUiState.Loading
        // Any non-Success result, an error included, is treated the same as having no shop.
        val shop = (repository.getMyShop() as? ApiResult.Success)?.data
        if (shop == null) {
            _state.value = ShopDomainUiState.NoShop(
                "Set up your shop in Settings first."
            )
            return
        }
        // A failed IP lookup leaves targetIp null instead of blocking the screen.
        val targetIp = (repository.getCustomDomainTargetIp() as? ApiResult.Success)?.data
        _state.value = ShopDomainUiState.Content(
            shop = shop,
            targetIp = targetIp,
            domainText = shop.customDomain ?: "",
        )
    }

    private fun updateContent(transform: (ShopDomainUiState.Content) -> ShopDomainUiState.Content) {
        // Ignores edits while Loading or NoShop, including results that arrive after a retry has
        // reset the state.
        val current = _state.value as? ShopDomainUiState.Content ?: return
        _state.value = transform(current)
    }

    fun onDomainChange(text: String) {
        // Typing clears any error currently shown.
        updateContent { it.copy(domainText = text, errorMessage = null) }
    }

    fun saveDomain() {
        val current = _state.value as? ShopDomainUiState.Content ?: return
        val domain = current.domainText.trim()
        // A blank or whitespace-only entry is ignored without feedback; for example, "  x  " is
        // sent to the repository as "x".
        if (domain.isBlank()) return
        updateContent { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = repository.setCustomDomain(domain)) {
                is ApiResult.Success ->
                    updateContent { it.copy(shop = result.data, isSaving = false) }
                is ApiResult.Error ->
                    updateContent { it.copy(isSaving = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    fun verifyDomain() {
        updateContent { it.copy(isVerifying = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = repository.verifyCustomDomain()) {
                is ApiResult.Success -> {
                    updateContent { it.copy(shop = result.data, isVerifying = false) }
                    // The verify call can succeed yet report the domain as FAILED; the reported
                    // error text is then shown in a second update, after the busy flag is cleared.
                    if (result.data.customDomainStatus == CustomDomainStatus.FAILED &&
                        result.data.customDomainError != null
                    ) {
                        // Show the verification error reported for the domain.
                        updateContent { it.copy(errorMessage = result.data.customDomainError) }
                    }
                }
                is ApiResult.Error ->
                    updateContent { it.copy(isVerifying = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    fun removeDomain() {
        updateContent { it.copy(isRemoving = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = repository.removeCustomDomain()) {
                is ApiResult.Success ->
                    updateContent {
                        // Clears the input field so it no longer shows the removed domain.
                        it.copy(shop = result.data, isRemoving = false, domainText = "")
                    }
                is ApiResult.Error ->
                    updateContent { it.copy(isRemoving = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    companion object {
        /**
         * Builds the view model with the shop repository taken from the app container, for use
         * with ViewModelProvider.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ShopDomainViewModel(
                    repository = container().shopRepository,
                )
            }
        }
    }
}
