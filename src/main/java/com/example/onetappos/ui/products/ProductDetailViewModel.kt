/*
 * Drives a product detail screen: load fetches the session, product, variants, stock location
 * names and vendor name in turn and publishes Loading, Error or Content on state. Only a missing
 * session or a failed product fetch ends in Error; the other fetches fall back to empty or null.
 * Deleting moves through Content flags, and success is reported once through events rather than
 * through state.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockLocationsRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class ProductDetailViewModel(
    private val productsRepository: ProductsRepository,
    private val stockLocationsRepository: StockLocationsRepository,
    private val usersRepository: UsersRepository,
    private val sessionRepository: SessionRepository,
    private val productId: String,
) : ViewModel() {

    /**
     * Starts as Loading so the screen has a value before the launch in init runs load.
     */
    private val _state = MutableStateFlow<ProductDetailUiState>(ProductDetailUiState.Loading)
    val state: StateFlow<ProductDetailUiState> = _state

    /**
     * With a buffered channel, send suspends only when the buffer is full, so an event can wait
     * for a collector; receiveAsFlow gives each event to a single collector, and it is not
     * replayed the way state is.
     */
    private val _events = Channel<ProductDetailEvent>(Channel.BUFFERED)
    val events: Flow<ProductDetailEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch { load() }
    }

    /**
     * Reruns the whole load from Loading, so every fetch is repeated, not only the one that
     * failed.
     */
    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.value = ProductDetailUiState.Loading

        val session = sessionRepository.currentOrNull()
        if (session == null) {
            _state.value = ProductDetailUiState.Error("You're not signed in.")
            return
        }

        val productResult = productsRepository.getProduct(productId)
        if (productResult is ApiResult.Error) {
            _state.value = ProductDetailUiState.Error(productResult.error.toUserMessage())
            return
        }
        // The Error branch returned above, so the result here is the Success case.
        val product = (productResult as ApiResult.Success).data

        val variantsResult = productsRepository.getVariants(productId)
        // A failed variants fetch shows as no variants rather than as an error.
        val variants = (variantsResult as? ApiResult.Success)?.data ?: emptyList()

        // Location names only label variants, so with zero variants the stock location request is
        // skipped, and a failed request also gives an empty map.
        val locationNames: Map<String, String> = if (variants.isEmpty()) {
            emptyMap()
        } else {
            when (val locResult = stockLocationsRepository.getAll()) {
                is ApiResult.Success -> locResult.data.associate { it.id to it.name }
                is ApiResult.Error -> null
            } ?: emptyMap()
        }

        // The vendor is best-effort: if its fetch fails, the rest of the product screen still shows.
        val vendorName: String? = product.vendorId?.let { vendorId ->
            when (val usersResult = usersRepository.getVendors()) {
                is ApiResult.Success -> usersResult.data.firstOrNull { it.id == vendorId }?.displayName
                is ApiResult.Error -> null
            }
        }

        _state.value = ProductDetailUiState.Content(
            product = product,
            variants = variants,
            locationNames = locationNames,
            vendorName = vendorName,
            currency = session.currency,
            isDeleting = false,
            deleteError = null,
            showDeleteConfirm = false,
        )
    }

    fun onShowDeleteConfirm() {
        updateContent { it.copy(showDeleteConfirm = true) }
    }

    fun onDismissDeleteConfirm() {
        updateContent { it.copy(showDeleteConfirm = false) }
    }

    fun confirmDelete() {
        // Does nothing unless Content is shown, and captures the product id before isDeleting is
        // set.
        val current = _state.value as? ProductDetailUiState.Content ?: return
        updateContent { it.copy(isDeleting = true, deleteError = null) }
        viewModelScope.launch {
            // On success isDeleting stays true while the screen reacts to ProductDeleted; on
            // failure the flag is cleared and the message is stored in deleteError.
            when (val result = productsRepository.deleteProduct(current.product.id)) {
                is ApiResult.Success -> _events.send(ProductDetailEvent.ProductDeleted)
                is ApiResult.Error -> updateContent {
                    it.copy(isDeleting = false, deleteError = result.error.toUserMessage())
                }
            }
        }
    }

    /**
     * Applies transform only while Content is shown, so dialog and delete calls made during
     * Loading or Error leave the state unchanged.
     */
    private fun updateContent(transform: (ProductDetailUiState.Content) -> ProductDetailUiState.Content) {
        _state.value = (_state.value as? ProductDetailUiState.Content)?.let(transform) ?: return
    }

    companion object {
        /**
         * Each screen gets a view model bound to the given productId, with its repositories taken
         * from the app container.
         */
        fun factory(productId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                ProductDetailViewModel(
                    productsRepository = container.productsRepository,
                    stockLocationsRepository = container.stockLocationsRepository,
                    usersRepository = container.usersRepository,
                    sessionRepository = container.sessionRepository,
                    productId = productId,
                )
            }
        }
    }
}
