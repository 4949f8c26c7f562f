/*
 * Loads the signed-in session's products and categories into one state flow, then applies search,
 * category and low-stock filter changes and runs an add-stock dialog kept inside that state. Every
 * mutation goes through updateContent, which does nothing unless the state is Content, and through
 * updateAddStock, which also does nothing unless a dialog is open. Submitting the dialog builds a
 * production stock movement, closes the dialog, sends a one-shot event and reloads the list.
 * Loading runs on creation, on retry and after a successful submit.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CategoriesRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockLocationsRepository
import com.example.onetappos.data.StockMovementsRepository
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.VariantBreakdownItem
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ProductsViewModel(
    private val productsRepository: ProductsRepository,
    private val categoriesRepository: CategoriesRepository,
    private val stockLocationsRepository: StockLocationsRepository,
    private val stockMovementsRepository: StockMovementsRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ProductsUiState>(ProductsUiState.Loading)
    val state: StateFlow<ProductsUiState> = _state

    /**
     * A buffered channel keeps events sent while nothing is collecting, and receiveAsFlow hands
     * each event to a single collector, so the event fires once rather than on every recollection.
     */
    private val _events = Channel<ProductsEvent>(Channel.BUFFERED)
    val events: Flow<ProductsEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Resets to Loading and builds a fresh Content from products, categories and currency only, so
     * a search query, filter or open dialog set before a reload is not carried over.
     */
    private suspend fun load() {
        _state.value = ProductsUiState.Loading
        val session = sessionRepository.currentOrNull()
            ?: run {
                _state.value = ProductsUiState.Error("You're not signed in.")
                return
            }

        // A products failure ends the load with an error screen, while a categories failure below
        // only leaves the category list empty.
        val productsResult = productsRepository.getProducts(session.organizationId)
        if (productsResult is ApiResult.Error) {
            _state.value = ProductsUiState.Error(productsResult.error.toUserMessage())
            return
        }

        val categoriesResult = categoriesRepository.getCategories()
        val categories =
            (categoriesResult as? ApiResult.Success)?.data.orEmpty()

        // Relies on the Error check above; any other result type would fail this cast.
        val products = (productsResult as ApiResult.Success<List<ProductDto>>).data

        // Products are shown ordered by name.
        _state.value = ProductsUiState.Content(
            products = products.sortedBy { it.name },
            categories = categories,
            currency = session.currency,
        )
    }

    /* ---------- search / filter ---------- */

    fun onSearchQueryChange(query: String) =
        updateContent { it.copy(searchQuery = query) }

    fun onCategorySelected(categoryId: String?) =
        updateContent { it.copy(selectedCategoryId = categoryId) }

    fun onToggleLowStockFilter() =
        updateContent { it.copy(onlyLowStock = !it.onlyLowStock) }

    /* ---------- add stock ---------- */

    fun onAddStockClick(product: ProductDto) {
        updateContent { it.copy(addStock = AddStockState(product = product)) }

        viewModelScope.launch {
            // Locations: only store locations are offered.
            val allLocations =
                (stockLocationsRepository.getAll() as? ApiResult.Success)?.data.orEmpty()
            // Only locations whose type is exactly the string STORE are offered.
            val storeLocations = allLocations.filter { it.type == "STORE" }

            // If the variants call fails, the list is empty and the dialog works as for a product
            // without variants.
            val variants = (productsRepository.getVariants(product.id)
                    as? ApiResult.Success)?.data.orEmpty()

            // If the dialog was dismissed while this was loading, updateAddStock drops the result.
            // A location is preselected only when there is exactly one store location; otherwise
            // it starts empty.
            updateAddStock { add ->
                add.copy(
                    isLoadingContext = false,
                    storeLocations = storeLocations,
                    variants = variants,
                    locationId = storeLocations.singleOrNull()?.id ?: "",
                )
            }
        }
    }

    fun onDismissAddStock() = updateContent { it.copy(addStock = null) }

    fun onAddStockLocationChange(id: String) = updateAddStock { it.copy(locationId = id) }
    fun onAddStockQuantityChange(text: String) = updateAddStock { it.copy(quantityText = text) }
    fun onAddStockNoteChange(text: String) = updateAddStock { it.copy(note = text) }

    /**
     * Adding a pair with an existing key replaces that variant's text, so each variant keeps only
     * its latest entry.
     */
    fun onAddStockVariantQtyChange(variantId: String, text: String) =
        updateAddStock { add ->
            add.copy(variantQtyText = add.variantQtyText + (variantId to text))
        }

    fun submitAddStock() {
        // The dialog state is captured here, before the coroutine starts, so edits made during
        // submission are not in the request.
        val current = (_state.value as? ProductsUiState.Content)?.addStock ?: return
        if (!current.canSubmit) return

        updateAddStock { it.copy(isSubmitting = true, errorMessage = null) }

        viewModelScope.launch {
            // Entries that are not integers or are zero or negative are dropped; for example a to
            // 3, b to x, c to 0 yields only a with 3.0.
            val breakdown = current.variantQtyText.mapNotNull { (variantId, text) ->
                val qty = text.toIntOrNull() ?: return@mapNotNull null
                if (qty <= 0) return@mapNotNull null
                VariantBreakdownItem(variantId = variantId, quantity = qty.toDouble())
            }

            // With variants the quantity is variantTotal; without them it is quantityText parsed
            // as an integer, with 0 if that fails.
            val hasVariants = current.variants.isNotEmpty()

            val request = CreateStockMovementRequest(
                type = MovementType.PRODUCTION,
                productId = current.product.id,
                quantity = if (hasVariants) current.variantTotal.toDouble()
                else (current.quantityText.toIntOrNull() ?: 0).toDouble(),
                toLocationId = current.locationId,
                description = current.note.trim().takeIf { it.isNotBlank() },
                variantBreakdown = breakdown.takeIf { it.isNotEmpty() },
            )

            // On success the dialog closes before StockAdded is sent and the list reloads through
            // the Loading state. On error the dialog stays open, with isSubmitting cleared so the
            // user can retry.
            when (val result = stockMovementsRepository.create(request)) {
                is ApiResult.Success -> {
                    updateContent { it.copy(addStock = null) }
                    _events.send(ProductsEvent.StockAdded)
                    // Refresh the product list.
                    load()
                }

                is ApiResult.Error -> updateAddStock {
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    /* ---------- helpers ---------- */

    private fun updateContent(transform: (ProductsUiState.Content) -> ProductsUiState.Content) {
        val current = _state.value as? ProductsUiState.Content ?: return
        _state.value = transform(current)
    }

    /**
     * Leaves the Content unchanged when no dialog is open.
     */
    private fun updateAddStock(transform: (AddStockState) -> AddStockState) =
        updateContent { content ->
            val add = content.addStock ?: return@updateContent content
            content.copy(addStock = transform(add))
        }

    companion object {
        /**
         * Builds the view model from the repositories exposed by container().
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = container()
                ProductsViewModel(
                    c.productsRepository,
                    c.categoriesRepository,
                    c.stockLocationsRepository,
                    c.stockMovementsRepository,
                    c.sessionRepository,
                )
            }
        }
    }
}
