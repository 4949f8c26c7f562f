package com.example.onetappos.ui.stockmovements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockMovementsRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.model.AdjustmentReason
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.VariantBreakdownItem
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Drives the stock-movement form: one type, shared sources, and a *list* of line
 * items (each a product + quantity) submitted together.
 *
 * Per-line failure is tracked: each item keeps a [StockMovementFormUiState.Content.items]
 * status, so a partial submit can be retried without double-posting what already
 * saved.
 */
class StockMovementFormViewModel(
    private val movementsRepository: StockMovementsRepository,
    private val stockRepository: StockRepository,
    private val productsRepository: ProductsRepository,
    private val organizationRepository: OrganizationRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    /** Loaded once from the organization: when true, selecting a product loads its variants. */
    private var useVariants: Boolean = false

    private val _state = MutableStateFlow<StockMovementFormUiState>(StockMovementFormUiState.Loading)
    val state: StateFlow<StockMovementFormUiState> = _state

    /**
     * Buffered, so events sent while nothing collects are queued. receiveAsFlow delivers each
     * event to just one collector.
     */
    private val _events = Channel<StockMovementFormEvent>(Channel.BUFFERED)
    val events: Flow<StockMovementFormEvent> = _events.receiveAsFlow()

    private var nextKey = 1

    init {
        viewModelScope.launch { load() }
        // The organization's setting decides whether products are entered per variant.
        viewModelScope.launch {
            // Runs in parallel with load(), so useVariants stays false until this returns. A
            // product picked before then, or any failed fetch, gets no variant lookup.
            useVariants = (organizationRepository.getMyOrganization() as? ApiResult.Success)
                ?.data?.useVariants == true
        }
    }

    /** Re-runs the initial load. */
    fun retryLoad() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.value = StockMovementFormUiState.Loading
        val session = sessionRepository.currentOrNull()
        if (session == null) {
            _state.value = StockMovementFormUiState.Error("You're not signed in.")
            return
        }

        val locationsResult = stockRepository.getAllLocations()
        val productsResult = productsRepository.getProducts(session.organizationId)
        val locations = (locationsResult as? ApiResult.Success)?.data
        val products = (productsResult as? ApiResult.Success)?.data
        if (locations == null || products == null) {
            // A locations error is reported before a products error.
            val error = (locationsResult as? ApiResult.Error)?.error
                ?: (productsResult as? ApiResult.Error)?.error
            _state.value = StockMovementFormUiState.Error(
                error?.toUserMessage() ?: "Couldn't load data.",
            )
            return
        }
        // Both lists are shown sorted by name.
        _state.value = StockMovementFormUiState.Content(
            locations = locations.sortedBy { it.name },
            products = products.sortedBy { it.name },
        )
    }

    fun onTypeChange(type: MovementType) = updateContent {
        // A new type can use different fields, so locations, stock levels and reason are cleared
        // rather than carried over.
        it.copy(type = type, fromLocationId = null, toLocationId = null, stockAtFromLocation = emptyMap(), reason = null)
    }

    fun onReasonChange(reason: AdjustmentReason) = updateContent { it.copy(reason = reason, formError = null) }

    fun onFromLocationSelected(locationId: String) {
        updateContent { it.copy(fromLocationId = locationId, stockAtFromLocation = emptyMap()) }
        // Load stock levels at this source to check quantities against what's available.
        viewModelScope.launch {
            val stocks = (stockRepository.getStocks(locationId) as? ApiResult.Success)?.data ?: return@launch
            // If the stock request fails, the map stays empty and no availability limit is
            // enforced. A reply for a source that is no longer chosen is dropped.
            updateContent { content -> if (content.fromLocationId != locationId) content else content.copy(stockAtFromLocation = stocks.associate { it.productId to it.quantity }) }
        }
    }

    fun onToLocationSelected(locationId: String) = updateContent { it.copy(toLocationId = locationId) }

    fun onProductSelected(key: String, productId: String) {
        // Reset any earlier variant breakdown when the product changes.
        updateItems { items ->
            items.map {
                // Changing the product clears variant data that belonged to the previous product.
                if (it.key == key) it.copy(productId = productId, variants = emptyList(), variantQuantityText = emptyMap(), errorMessage = null) else it
            }
        }
        if (!useVariants) return
        // Org uses variants: load the product's variants so quantities can be entered
        // per variant. Products with no variants keep a single quantity.
        viewModelScope.launch {
            val variants = (productsRepository.getVariants(productId) as? ApiResult.Success)?.data ?: emptyList()
            if (variants.isNotEmpty()) {
                // An empty or failed variant lookup leaves the line with a single quantity field, and
                // a lookup for a product the line no longer holds is dropped.
                updateItems { items -> items.map { if (it.key == key && it.productId == productId) it.copy(variants = variants) else it } }
            }
        }
    }

    /**
     * Stores a per-variant quantity for a line item and re-derives the line's total
     * (the sum) into [MovementLineItem.quantityText].
     */
    fun onVariantQuantityChange(key: String, variantId: String, text: String) {
        updateItems { items ->
            items.map { item ->
                if (item.key != key) return@map item
                val updated = item.variantQuantityText + (variantId to text)
                // Text that doesn't parse counts as 0; "1.5" and "2" sum to "3.5", "1" and "2" to
                // "3". A total of 0 or less leaves the quantity blank.
                val total = updated.values.sumOf { it.toDoubleOrNull() ?: 0.0 }
                item.copy(
                    variantQuantityText = updated,
                    quantityText = if (total > 0) total.toString().removeSuffix(".0") else "",
                    errorMessage = null,
                )
            }
        }
    }

    /**
     * Lines with variants ignore direct edits, because their quantity is always the sum of the
     * variant quantities.
     */
    fun onQuantityChange(key: String, text: String) = updateItems { items ->
        items.map { if (it.key == key && it.variants.isEmpty()) it.copy(quantityText = text, errorMessage = null) else it }
    }

    /**
     * Keys only increase, so each line's key stays unique and can be used to look it up.
     */
    fun addLineItem() = updateItems { it + MovementLineItem(key = (nextKey++).toString()) }

    /**
     * The last remaining line is never removed; the form always keeps at least one.
     */
    fun removeLineItem(key: String) = updateItems { items ->
        if (items.size <= 1) items else items.filterNot { it.key == key }
    }

    fun onDescriptionChange(text: String) = updateContent { it.copy(description = text) }

    /** Validates then submits. Only items not already [LineStatus.SUCCESS] are (re)sent. */
    fun submit() {
        val content = _state.value as? StockMovementFormUiState.Content ?: return

        // Movement-level guards. An adjustment needs only one side: From writes stock off, To
        // records found stock.
        val oneSided = content.type == MovementType.ADJUSTMENT && (content.fromLocationId ?: content.toLocationId) != null
        if (content.shouldShowFrom && content.fromLocationId == null && !oneSided) {
            updateContent { it.copy(formError = "Choose a from-location.") }; return
        }
        if (content.shouldShowTo && content.toLocationId == null && !oneSided) {
            updateContent { it.copy(formError = "Choose a to-location.") }; return
        }
        if (content.shouldShowReason && content.reason == null) {
            updateContent { it.copy(formError = "Choose a reason for this adjustment.") }; return
        }

        // Validate each pending item; collect errors instead of bailing early.
        val validated = content.items.map { item ->
            if (item.status == LineStatus.SUCCESS) return@map item
            val quantity = item.quantityText.toDoubleOrNull()
            // Stays null until the source's stock has loaded, or if that load failed. The
            // availability check is then skipped.
            val available = item.productId?.let { content.stockAtFromLocation[it] }
            when {
                item.productId == null -> item.copy(errorMessage = "Choose a product.")
                quantity == null || quantity <= 0 -> item.copy(errorMessage = "Enter a quantity.")
                // The check only applies when a from-location is shown and its stock is known.
                content.shouldShowFrom && available != null && quantity > available -> item.copy(errorMessage = "Only ${available.toString().removeSuffix(".0")} available.")
                else -> item.copy(errorMessage = null)
            }
        }
        // Every line is validated before returning, so all line errors show at once.
        if (validated.any { it.errorMessage != null }) {
            updateContent { it.copy(items = validated) }
            return
        }

        updateContent { it.copy(items = validated, isSubmitting = true, formError = null) }
        viewModelScope.launch { submitPendingItems() }
    }

    private suspend fun submitPendingItems() {
        val content = _state.value as? StockMovementFormUiState.Content ?: return
        // Lines are posted one at a time in list order. A failed line does not stop the lines
        // after it.
        for (item in content.items) {
            // Lines already SUCCESS are skipped, so a retry after a partial failure never posts
            // them again.
            if (item.status == LineStatus.SUCCESS) continue
            updateItems { items ->
                items.map { if (it.key == item.key) it.copy(status = LineStatus.SUBMITTING) else it }
            }
            // The validation in submit() ensures every non-SUCCESS line has a product and a
            // numeric quantity, so these requireNotNull calls hold.
            val result = movementsRepository.create(
                CreateStockMovementRequest(
                    type = content.type,
                    productId = requireNotNull(item.productId),
                    quantity = requireNotNull(item.quantityText.toDoubleOrNull()),
                    fromLocationId = if (content.shouldShowFrom) content.fromLocationId else null,
                    toLocationId = if (content.shouldShowTo) content.toLocationId else null,
                    description = content.description.trim().ifBlank { null },
                    reason = if (content.shouldShowReason) content.reason else null,
                    variantBreakdown = item.variantQuantityText
                        .mapNotNull { (variantId, qty) ->
                            qty.toDoubleOrNull()?.takeIf { it > 0 }?.let { VariantBreakdownItem(variantId, it) }
                        }
                        .takeIf { it.isNotEmpty() },
                ),
            )
            when (result) {
                is ApiResult.Success -> setItemStatus(item.key, LineStatus.SUCCESS)
                is ApiResult.Error -> setItemStatus(item.key, LineStatus.FAILED, result.error.toUserMessage())
            }
        }
        // Done only if everything succeeded; otherwise stay open with failures flagged.
        val finalContent = _state.value as? StockMovementFormUiState.Content ?: return
        if (finalContent.items.all { it.status == LineStatus.SUCCESS }) {
            // Saved is sent only when every line is SUCCESS.
            _events.send(StockMovementFormEvent.Saved)
        } else {
            // Lines that failed keep their error messages so they can be retried.
            updateContent { it.copy(isSubmitting = false, formError = "Some items failed to save. Fix them and try again.") }
        }
    }

    private fun setItemStatus(key: String, status: LineStatus, error: String? = null) = updateItems { items ->
        items.map { if (it.key == key) it.copy(status = status, errorMessage = error) else it }
    }

    private fun updateContent(transform: (StockMovementFormUiState.Content) -> StockMovementFormUiState.Content) {
        // Ignored while the state is Loading or Error.
        val content = _state.value as? StockMovementFormUiState.Content ?: return
        _state.value = transform(content)
    }

    private fun updateItems(transform: (List<MovementLineItem>) -> List<MovementLineItem>) =
        updateContent { it.copy(items = transform(it.items)) }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                StockMovementFormViewModel(
                    movementsRepository = container.stockMovementsRepository,
                    stockRepository = container.stockRepository,
                    productsRepository = container.productsRepository,
                    organizationRepository = container.organizationRepository,
                    sessionRepository = container.sessionRepository,
                )
            }
        }
    }
}
