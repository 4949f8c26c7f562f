/*
 * Drives a screen that lists a shop's promo codes and lets the user create, edit and delete them.
 * A single StateFlow holds Loading, Error or Content, and Content carries the fetched codes plus
 * an optional form. Loading runs at construction and on retry, and its repository result replaces
 * the whole state. Form edits and saves only change state while it is Content with an open form. A
 * successful save closes the form and refetches the list, while a successful delete only removes
 * the code from the list already held.
 */
package com.example.onetappos.ui.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.PromoCodesRepository
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.PromoCodeDto
import com.example.onetappos.data.model.PromoCodeRequest
import com.example.onetappos.data.model.PromoCodeType
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ShopPromoCodesViewModel(private val repository: PromoCodesRepository) : ViewModel() {

    /**
     * Starts as Loading so the UI shows progress before the first fetch returns; only this class
     * can write it, and callers get the read-only state.
     */
    private val _state = MutableStateFlow<ShopPromoCodesUiState>(ShopPromoCodesUiState.Loading)
    val state: StateFlow<ShopPromoCodesUiState> = _state

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Setting Loading first means a retry from Error, or a reload after saving, shows progress
     * before the new Content or Error replaces the whole state.
     */
    private suspend fun load() {
        _state.value = ShopPromoCodesUiState.Loading
        when (val result = repository.getPromoCodes()) {
            is ApiResult.Success -> _state.value =
                ShopPromoCodesUiState.Content(codes = result.data)
            is ApiResult.Error -> _state.value = ShopPromoCodesUiState.Error(result.error.toUserMessage())
        }
    }

    private fun updateContent(transform: (ShopPromoCodesUiState.Content) -> ShopPromoCodesUiState.Content) {
        // Transforms are dropped unless the screen is Content, so calls that arrive during Loading
        // or Error have no effect.
        val current = _state.value as? ShopPromoCodesUiState.Content ?: return
        _state.value = transform(current)
    }

    private fun updateForm(transform: (PromoCodeFormState) -> PromoCodeFormState) {
        updateContent { content ->
            val form = content.form ?: return@updateContent content
            content.copy(form = transform(form))
        }
    }

    fun openCreateForm() {
        updateContent { it.copy(form = PromoCodeFormState()) }
    }

    fun openEditForm(code: PromoCodeDto) {
        updateContent {
            it.copy(
                form = PromoCodeFormState(
                    editingId = code.id,
                    code = code.code,
                    type = code.type,
                    valueText = code.value.toString(),
                    minOrderAmountText = code.minOrderAmount?.shillings?.toString().orEmpty(),
                    maxRedemptionsText = code.maxRedemptions?.toString().orEmpty(),
                    maxRedemptionsPerCustomerText = code.maxRedemptionsPerCustomer?.toString().orEmpty(),
                    description = code.description.orEmpty(),
                    isActive = code.isActive,
                ),
            )
        }
    }

    fun dismissForm() {
        updateContent { it.copy(form = null) }
    }

    fun onCodeChange(text: String) = updateForm { it.copy(code = text) }
    fun onTypeChange(type: PromoCodeType) = updateForm { it.copy(type = type) }
    fun onValueChange(text: String) = updateForm { it.copy(valueText = text) }
    fun onMinOrderAmountChange(text: String) = updateForm { it.copy(minOrderAmountText = text) }
    fun onMaxRedemptionsChange(text: String) =
        updateForm { it.copy(maxRedemptionsText = text) }

    fun onMaxRedemptionsPerCustomerChange(text: String) =
        updateForm { it.copy(maxRedemptionsPerCustomerText = text) }

    fun onDescriptionChange(text: String) = updateForm { it.copy(description = text) }
    fun onActiveToggle(active: Boolean) = updateForm { it.copy(isActive = active) }

    fun saveForm() {
        val content = _state.value as? ShopPromoCodesUiState.Content ?: return
        val form = content.form ?: return
        // A value such as "abc" or blank text parses to null and blocks saving, but the optional
        // numeric fields are not checked and unparseable text is sent as null.
        val value = form.valueText.toDoubleOrNull()
        if (form.code.isBlank() || value == null) {
            updateForm { it.copy(errorMessage = "Enter a code and a value") }
            return
        }
        // The request is built from the form captured above, so edits typed while isSaving is true
        // are not part of this save.
        updateForm { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            val request = PromoCodeRequest(
                code = form.code.trim().uppercase(),
                type = form.type,
                value = value,
                minOrderAmount = form.minOrderAmountText.toLongOrNull()?.let(::Money),
                maxRedemptions = form.maxRedemptionsText.toIntOrNull(),
                maxRedemptionsPerCustomer = form.maxRedemptionsPerCustomerText.toIntOrNull(),
                description = form.description.trim().takeIf { it.isNotBlank() },
                isActive = form.isActive,
            )
            // Within this class, editingId is set only by openEditForm, which is how an edit is
            // routed to update instead of create.
            val result = if (form.editingId != null) {
                repository.updatePromoCode(form.editingId, request)
            } else {
                repository.createPromoCode(request)
            }
            when (result) {
                is ApiResult.Success -> {
                    // The form is closed before reloading, and load then switches to Loading and
                    // fetches the list again.
                    updateContent { it.copy(form = null) }
                    load()
                }
                is ApiResult.Error -> updateForm {
                    it.copy(isSaving = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun deletePromoCode(id: String) {
        viewModelScope.launch {
            // On success every entry with that id is removed locally without a refetch; on error
            // the list is left unchanged and no message is shown.
            when (repository.deletePromoCode(id)) {
                is ApiResult.Success -> updateContent { content ->
                    content.copy(codes = content.codes.filterNot { it.id == id })
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    companion object {
        /**
         * Supplies the repository from the app container, so this ViewModel is meant to be created
         * through this factory.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ShopPromoCodesViewModel(container().promoCodesRepository)
            }
        }
    }
}
