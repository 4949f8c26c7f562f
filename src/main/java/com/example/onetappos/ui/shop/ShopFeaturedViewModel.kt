/*
 * Loads the signed-in organization's products and publishes them as a StateFlow, split into a
 * rank-sorted featured list and a name-sorted remainder. Loading runs once on creation and again
 * on retry. Each edit reads the current Content state and marks one product busy through
 * updatingId. It then sends an update request built from that product's own fields, and on success
 * patches the returned product into the lists instead of reloading. Failures keep the lists and
 * set errorMessage, and edits made while the state is not Content are ignored.
 */
package com.example.onetappos.ui.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.CreateProductRequest
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Fetches the shop's products and splits them, client-side, into the featured set (ordered by
 * `featuredRank`) and the rest (ordered by name). Promoting, demoting and reordering featured
 * products is done through [ProductsRepository.updateProduct].
 */
class ShopFeaturedViewModel(
    private val productsRepository: ProductsRepository,
    private val sessionRepository: SessionRepository
) : ViewModel() {

    /**
     * Starts as Loading so the screen shows progress until the load launched from init finishes.
     */
    private val _state = MutableStateFlow<ShopFeaturedUiState>(ShopFeaturedUiState.Loading)
    val state: StateFlow<ShopFeaturedUiState> = _state

    init { viewModelScope.launch { load() } }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Only a Content state keeps the query; typing while Loading or Error is dropped, and a reload
     * builds a new Content without passing the query along.
     */
    fun onSearchQueryChange(query: String) {
        (_state.value as? ShopFeaturedUiState.Content)?.let { _state.value = it.copy(searchQuery = query) }
    }

    private suspend fun load() {
        // Resetting to Loading first lets retry show progress; without a session no request is
        // made.
        _state.value = ShopFeaturedUiState.Loading
        val session = sessionRepository.currentOrNull()
        if (session == null) {
            _state.value = ShopFeaturedUiState.Error("You're not signed in.")
            return
        }
        when (val result = productsRepository.getProducts(session.organizationId)) {
            is ApiResult.Success -> {
                // Partition keeps the source order within each half, so the sorts decide display
                // order; featured products with a null rank go last through Int.MAX_VALUE, e.g.
                // ranks 2, null, 0 show as 0, 2, null.
                val (featured, rest) = result.data.partition { it.isFeatured }
                _state.value = ShopFeaturedUiState.Content(
                    featured = featured.sortedBy { it.featuredRank ?: Int.MAX_VALUE },
                    notFeatured = rest.sortedBy { it.name },
                    currency = session.currency
                )
            }
            is ApiResult.Error -> _state.value = ShopFeaturedUiState.Error(result.error.toUserMessage())
        }
    }

    /** Promote / demote [product]. Promotion appends at the bottom of the ranking. */
    fun toggleFeatured(product: ProductDto) {
        val content = _state.value as? ShopFeaturedUiState.Content ?: return
        val request = if (product.isFeatured) {
            product.toUpdateRequest(isFeatured = false, featuredRank = null)
        } else {
            // The new rank is one past the highest current rank, with null ranks counted as -1.
            // With ranks 0 and 3 the promoted product gets 4, and with no featured products it
            // gets 0.
            val maxRank = content.featured.maxOfOrNull { it.featuredRank ?: -1 } ?: -1
            product.toUpdateRequest(isFeatured = true, featuredRank = maxRank + 1)
        }
        runUpdate(product.id, request)
    }

    /** Swap the featured product at [index] with the one at `index + delta` (a two-card ranking change). */
    fun moveFeatured(index: Int, delta: Int) {
        val content = _state.value as? ShopFeaturedUiState.Content ?: return
        val target = index + delta
        // Targets outside the featured list, such as moving the first card up with delta -1,
        // return without touching state.
        if (target < 0 || target >= content.featured.size) return
        val a = content.featured[index]
        val b = content.featured[target]
        // updatingId marks the card as busy. patchProduct or the error path clears it.
        _state.value = content.copy(updatingId = a.id)
        viewModelScope.launch {
            // The ranks are exchanged, so a takes b's rank and b takes a's, using the values
            // captured before either request.
            val ra = productsRepository.updateProduct(a.id, a.toUpdateRequest(isFeatured = true, b.featuredRank))
            val rb = productsRepository.updateProduct(b.id, b.toUpdateRequest(isFeatured = true, a.featuredRank))
            // Both requests are sent one after the other whatever the first returns, and only the
            // first error found is shown.
            val error = listOf(ra, rb).filterIsInstance<ApiResult.Error>().firstOrNull()
            if (error != null) {
                (_state.value as? ShopFeaturedUiState.Content)?.let {
                    _state.value = it.copy(errorMessage = error.error.toUserMessage(), updatingId = null)
                }
                return@launch
            }
            // Patch the two updated rows and re-partition client-side (no need to refetch the whole list).
            patchProduct((ra as ApiResult.Success).data)
            patchProduct((rb as ApiResult.Success).data)
        }
    }

    private fun runUpdate(productId: String, request: CreateProductRequest) {
        val content = _state.value as? ShopFeaturedUiState.Content ?: return
        // Any earlier error message is cleared as the new request starts, and the updated card is
        // marked busy.
        _state.value = content.copy(updatingId = productId, errorMessage = null)
        viewModelScope.launch {
            when (val result = productsRepository.updateProduct(productId, request)) {
                is ApiResult.Success -> patchProduct(result.data)
                is ApiResult.Error -> (_state.value as? ShopFeaturedUiState.Content)?.let {
                    _state.value = it.copy(errorMessage = result.error.toUserMessage(), updatingId = null)
                }
            }
        }
    }

    /** Replace [updated] in the current content lists and re-partition (featured stays rank-sorted). */
    private fun patchProduct(updated: ProductDto) {
        val content = _state.value as? ShopFeaturedUiState.Content ?: return
        // A product whose id is not present leaves the lists as they were apart from re-sorting.
        val all = content.combined.map { if (it.id == updated.id) updated else it }
        val (featured, rest) = all.partition { it.isFeatured }
        _state.value = content.copy(
            featured = featured.sortedBy { it.featuredRank ?: Int.MAX_VALUE },
            notFeatured = rest.sortedBy { it.name },
            updatingId = null
        )
    }

    /**
     * Every other field is copied from the product, so the full-product request changes only
     * isFeatured and featuredRank.
     */
    private fun ProductDto.toUpdateRequest(isFeatured: Boolean, featuredRank: Int?) = CreateProductRequest(
        name = name,
        categoryId = categoryId,
        description = description,
        sellingPrice = sellingPrice,
        reserveSellingPrice = reserveSellingPrice,
        minStock = minStock,
        imgUrl = imgUrl,
        unitMeasureId = unitMeasureId,
        vendorId = vendorId,
        organizationId = organizationId,
        barcode = barcode,
        isFeatured = isFeatured,
        featuredRank = featuredRank
    )

    companion object {
        // Builds the view model from the repositories held by the app container.
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                ShopFeaturedViewModel(container.productsRepository, container.sessionRepository)
            }
        }
    }
}
