/*
 * Drives the shop delivery-fee screen through one state flow that moves from Loading to NoShop,
 * Error or an editable Content snapshot. Every edit handler goes through updateContent, which
 * replaces Content with a modified copy and does nothing in any other state. save reads one
 * Content snapshot, patches the shop record, and for district mode then sends the cleaned table
 * and reloads. The row-key counter lives for the whole ViewModel, so rows rebuilt by a reload get
 * fresh keys.
 */
package com.example.onetappos.ui.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.model.DeliveryFeeMode
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ShopDeliveryFeeDto
import com.example.onetappos.data.model.UpdateShopRequest
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Delivery-fee settings for the shop: a main mode/free-threshold form saved through
 * [ShopRepository.updateShop], and a per-district fee table saved through
 * [ShopRepository.setDeliveryFees].
 *
 * The district table's row keys are VM-local counter values, never taken from the server.
 */
class ShopDeliveryViewModel(
    private val repository: ShopRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ShopDeliveryUiState>(ShopDeliveryUiState.Loading)
    val state: StateFlow<ShopDeliveryUiState> = _state

    /** Monotonic counter for stable per-row keys. */
    private var nextKey = 0

    /**
     * Loading starts as soon as the ViewModel is created, so the screen never needs to trigger the
     * first fetch.
     */
    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Sets Loading first so that Retry and post-save reloads show a spinner. Any error from
     * getMyShop is shown as NoShop, exactly like a missing shop.
     */
    private suspend fun load() {
        _state.value = ShopDeliveryUiState.Loading
        val shop = when (val result = repository.getMyShop()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> null
        }
        if (shop == null) {
            _state.value = ShopDeliveryUiState.NoShop("Set up your shop in Settings first.")
            return
        }
        // A failed fee fetch shows the error with Retry, not an empty table that a save would send
        // over the stored fees.
        val fees = when (val feesResult = repository.getDeliveryFees()) {
            is ApiResult.Success -> feesResult.data
            is ApiResult.Error -> {
                _state.value = ShopDeliveryUiState.Error(feesResult.error.toUserMessage())
                return
            }
        }
        // A null fee or threshold becomes empty text. Each fetched district takes the next counter
        // value as its key, so a reload never reuses a key from an earlier table.
        _state.value = ShopDeliveryUiState.Content(
            shopId = shop.id,
            mode = shop.deliveryFeeMode,
            fixedFeeText = shop.deliveryFixedFee?.shillings?.toString() ?: "",
            fallbackFeeText = shop.deliveryFallbackFee?.shillings?.toString() ?: "",
            freeThresholdText = shop.freeDeliveryThreshold?.shillings?.toString() ?: "",
            rows = fees.map { DeliveryFeeRow(nextKey++.toString(), it.district, it.fee.shillings.toString()) },
            isSaving = false,
            errorMessage = null,
        )
    }

    private fun updateContent(transform: (ShopDeliveryUiState.Content) -> ShopDeliveryUiState.Content) {
        // Edits that arrive while the state is Loading, NoShop or Error are silently dropped.
        val current = _state.value as? ShopDeliveryUiState.Content ?: return
        _state.value = transform(current)
    }

    fun onModeChange(mode: DeliveryFeeMode) {
        updateContent { it.copy(mode = mode) }
    }

    fun onFixedFeeChange(text: String) {
        updateContent { it.copy(fixedFeeText = text) }
    }

    fun onFallbackFeeChange(text: String) {
        updateContent { it.copy(fallbackFeeText = text) }
    }

    fun onFreeThresholdChange(text: String) {
        updateContent { it.copy(freeThresholdText = text) }
    }

    fun addRow() {
        updateContent {
            // New rows start blank. A row whose district is still blank at save time is left out
            // of the request.
            it.copy(rows = it.rows + DeliveryFeeRow(nextKey++.toString(), "", ""))
        }
    }

    fun removeRow(key: String) {
        updateContent { content -> content.copy(rows = content.rows.filterNot { it.key == key }) }
    }

    fun onRowDistrictChange(key: String, text: String) {
        updateContent { content ->
            content.copy(rows = content.rows.map { if (it.key == key) it.copy(district = text) else it })
        }
    }

    fun onRowFeeChange(key: String, text: String) {
        updateContent { content ->
            content.copy(rows = content.rows.map { if (it.key == key) it.copy(feeText = text) else it })
        }
    }

    /** Saves the main form, then -- only when mode=BY_DISTRICT -- the fee table. */
    fun save() {
        // The snapshot taken here is what gets sent, so edits typed while the request runs are not
        // included. Saving from a non-Content state does nothing.
        val content = _state.value as? ShopDeliveryUiState.Content ?: return
        updateContent { it.copy(isSaving = true, errorMessage = null) }
        viewModelScope.launch {
            val patchResult = repository.updateShop(
                content.shopId,
                UpdateShopRequest(
                    deliveryFeeMode = content.mode,
                    deliveryFixedFee = if (content.mode == DeliveryFeeMode.FIXED) {
                        // toLongOrNull turns empty or non-numeric text, such as "12a", into a null
                        // fee rather than an error. Only the fee for the active mode carries a
                        // value, and the other fee is sent as null.
                        content.fixedFeeText.toLongOrNull()?.let(::Money)
                    } else {
                        null
                    },
                    deliveryFallbackFee = if (content.mode == DeliveryFeeMode.BY_DISTRICT) {
                        content.fallbackFeeText.toLongOrNull()?.let(::Money)
                    } else {
                        null
                    },
                    freeDeliveryThreshold = content.freeThresholdText.toLongOrNull()?.let(::Money),
                ),
            )
            // If the patch fails, the district table is not sent.
            if (patchResult is ApiResult.Error) {
                updateContent { it.copy(isSaving = false, errorMessage = patchResult.error.toUserMessage()) }
                return@launch
            }
            // In the other modes the saved district table is left untouched, and no reload
            // happens.
            if (content.mode != DeliveryFeeMode.BY_DISTRICT) {
                updateContent { it.copy(isSaving = false) }
                return@launch
            }
            val feesResult = repository.setDeliveryFees(
                content.rows
                    .filter { it.district.isNotBlank() }
                    .map { ShopDeliveryFeeDto(district = it.district.trim(), fee = Money(it.feeText.toLongOrNull() ?: 0L)) },
            )
            // On success, load() rebuilds the state from the server, so the table shows what was
            // stored and each row gets a new key.
            when (feesResult) {
                is ApiResult.Success -> { updateContent { it.copy(isSaving = false) }; load() }
                is ApiResult.Error -> updateContent { it.copy(isSaving = false, errorMessage = feesResult.error.toUserMessage()) }
            }
        }
    }

    companion object {
        /**
         * The repository comes from the app's container, so the ViewModel can be created without
         * constructor arguments at the call site.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ShopDeliveryViewModel(
                    repository = container().shopRepository,
                )
            }
        }
    }
}
