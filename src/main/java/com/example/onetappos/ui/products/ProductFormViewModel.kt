/*
 * Drives a form that creates a new product or edits the one passed in, and in edit mode also
 * manages that product's variants and media. All screen data lives in one ProductFormUiState held
 * by _state, and every handler replaces it through updateState. updateExtras only acts when the
 * extras part exists, which is only in edit mode. The init block starts separate loads for store
 * locations, category, vendor and extras, and each writes just its own fields when it returns.
 * submit checks a snapshot, sends a create or update request, records starting stock for new
 * products and then emits Saved on events, while saveVariants and saveMedia save the extras
 * separately.
 */
package com.example.onetappos.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CategoriesRepository
import com.example.onetappos.data.CloudinaryRepository
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockMovementsRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.CreateProductRequest
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.MediaType
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductMediaDto
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.UnitMeasureDto
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.model.VariantAllocationDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * existingProduct sets the mode: null means create and any product means edit. It is fixed for the
 * ViewModel's lifetime, so the mode never changes.
 */
class ProductFormViewModel(
    private val productsRepository: ProductsRepository,
    private val categoriesRepository: CategoriesRepository,
    private val usersRepository: UsersRepository,
    private val cloudinaryRepository: CloudinaryRepository,
    private val organizationRepository: OrganizationRepository,
    private val stockRepository: StockRepository,
    private val stockMovementsRepository: StockMovementsRepository,
    private val sessionRepository: SessionRepository,
    private val existingProduct: ProductDto?,
) : ViewModel() {

    /**
     * Fields are seeded from the product being edited. A blank image URL becomes null, and
     * minStock is shown as stored, without a trailing ".0". Extras exist only in edit mode.
     */
    private val _state = MutableStateFlow(
        ProductFormUiState(
            isEditing = existingProduct != null,
            name = existingProduct?.name ?: "",
            sellingPriceText = existingProduct?.sellingPrice?.shillings?.toString() ?: "",
            reserveSellingPriceText = existingProduct?.reserveSellingPrice?.shillings?.toString() ?: "",
            descriptionText = existingProduct?.description ?: "",
            minStockText = existingProduct?.minStock?.toString()?.removeSuffix(".0") ?: "",
            barcodeText = existingProduct?.barcode ?: "",
            imgUrl = existingProduct?.imgUrl?.takeIf { it.isNotBlank() },
            needsUnit = existingProduct?.unitMeasureId != null,
            selectedUnit = existingProduct?.unitMeasure,
            extras = if (existingProduct != null) ProductExtrasUiState() else null,
        )
    )
    /**
     * Read-only view of _state. Every change goes through updateState, so each update swaps in a
     * whole new state object.
     */
    val state: StateFlow<ProductFormUiState> = _state

    /**
     * Buffered, so sending Saved suspends only when the buffer is full. receiveAsFlow hands each
     * event to just one collector.
     */
    private val _events = Channel<ProductFormEvent>(capacity = Channel.BUFFERED)
    val events: Flow<ProductFormEvent> = _events.receiveAsFlow()

    /**
     * Each load below runs in its own coroutine, so they can finish in any order. Each one updates
     * only its own fields.
     */
    init {
        // New product: offer the STORE locations for the starting stock,
        // preselecting the session's active one (or the first STORE).
        if (existingProduct == null) {
            viewModelScope.launch {
                // A failed call gives an empty list rather than an error, which leaves
                // storeLocations empty and the starting-stock location null.
                val locations = (stockRepository.getAllLocations() as? ApiResult.Success)
                    ?.data.orEmpty().filter { it.type == "STORE" }
                val activeLocationId = sessionRepository.currentOrNull()?.activeLocationId
                // Example: with STORE locations [A, B] and active id B, B is picked. If the
                // session has no active id, or the active one is not a STORE, A is picked. With no
                // STORE locations the id stays null.
                val defaultLocationId = locations.firstOrNull { it.id == activeLocationId }?.id
                    ?: locations.firstOrNull()?.id
                updateState { it.copy(storeLocations = locations, startingStockLocationId = defaultLocationId) }
            }
        }

        // Load category/vendor labels for the product being edited, so the
        // dropdowns show their existing names rather than blank.
        existingProduct?.categoryId?.let { categoryId ->
            viewModelScope.launch {
                // A failed call, or a category id that is not in the list, leaves selectedCategory
                // unset.
                val categories = (categoriesRepository.getCategories() as? ApiResult.Success)?.data.orEmpty()
                categories.firstOrNull { it.id == categoryId }?.let { category ->
                    updateState { it.copy(selectedCategory = category) }
                }
            }
        }

        existingProduct?.vendorId?.let { vendorId ->
            viewModelScope.launch {
                // Same as the category lookup: an error or an unknown vendor id leaves
                // selectedVendor unset.
                val vendors = (usersRepository.getVendors() as? ApiResult.Success)?.data.orEmpty()
                vendors.firstOrNull { it.id == vendorId }?.let { vendor ->
                    updateState { it.copy(selectedVendor = vendor) }
                }
            }
        }

        // The Extras Card (variants / media) only applies when editing an
        // existing product — create-mode has no product id to attach rows to.
        if (existingProduct != null) {
            // existingProduct is a constructor val, so the smart cast to non-null still holds
            // inside the coroutine.
            viewModelScope.launch { loadExtras(existingProduct.id) }
        }
    }

    /**
     * Fills the extras card. It runs from init and again after a successful variant save. The
     * organization flags are read first because they decide whether locations, stock and variants
     * are fetched at all. All calls run one after another in the calling coroutine.
     */
    private suspend fun loadExtras(productId: String) {
        val orgResult = organizationRepository.getMyOrganization()
        val org = (orgResult as? ApiResult.Success)?.data
        if (org == null) {
            updateExtras {
                // A non-Success result is read as ApiResult.Error here. isLoading is cleared so
                // the card shows the message, and nothing else is fetched.
                it.copy(isLoading = false, loadError = (orgResult as ApiResult.Error).error.toUserMessage())
            }
            return
        }

        // Media is loaded regardless of variants mode.
        val media = (productsRepository.getMedia(productId) as? ApiResult.Success)?.data
            .orEmpty()
            .sortedWith(MediaPositionComparator<ProductMediaDto>())
            .map { MediaRow(type = it.type, url = it.url, variantId = it.variantId) }

        // Without variants, locations, stock and variant rows are never requested, so those fields
        // keep their defaults.
        if (!org.useVariants) {
            updateExtras {
                it.copy(
                    isLoading = false,
                    media = media,
                    useVariants = false,
                    useCompareAtPrice = org.useCompareAtPrice,
                )
            }
            return
        }

        // Sorted by name, so stockByLocation and the location list below follow name order.
        val locations = (stockRepository.getAllLocations() as? ApiResult.Success)?.data
            .orEmpty()
            .sortedWith(LocationNameComparator<StockLocationDto>())

        // This product's stock quantity at each location.
        val stockByLocation = locations.associate { location ->
            val stocks = (stockRepository.getStocks(location.id) as? ApiResult.Success)?.data.orEmpty()
            // One getStocks call per location. A failed call, or a location that does not hold
            // this product, counts as 0.0.
            location.id to (stocks.find { it.productId == productId }?.quantity ?: 0.0)
        }
        // Example: stock {A: 5.0, B: 0.0} gives [A], so any allocation a variant has at B is left
        // out of its row.
        val relevantLocationIds = locations.filter { (stockByLocation[it.id] ?: 0.0) > 0.0 }.map { it.id }

        val variants = (productsRepository.getVariants(productId) as? ApiResult.Success)?.data.orEmpty()
        // Rows are keyed by server id. The index fallback covers only variants with no id, and
        // rows added locally use a "new-" prefix, so the two kinds of key cannot clash. Example:
        // an allocation of 3.0 shows as "3", while 2.5 stays "2.5".
        val variantRows = variants.mapIndexed { index, variant ->
            VariantRow(
                key = variant.id ?: "existing-$index",
                id = variant.id,
                name = variant.name,
                priceOverrideText = variant.priceOverride?.shillings?.toString().orEmpty(),
                compareAtPriceOverrideText = variant.compareAtPriceOverride?.shillings?.toString().orEmpty(),
                barcodeText = variant.barcode.orEmpty(),
                // Only allocations at locations holding stock of this product are kept.
                allocationText = variant.allocations
                    .filter { it.stockLocationId in relevantLocationIds }
                    .associate { it.stockLocationId to it.quantity.toString().removeSuffix(".0") },
            )
        }

        // Replaces variantRows wholesale, so any unsaved row edits are discarded. variantsDirty is
        // not reset here; persistVariants clears it before reloading.
        updateExtras {
            it.copy(
                isLoading = false,
                useVariants = true,
                useCompareAtPrice = org.useCompareAtPrice,
                locations = locations,
                stockByLocation = stockByLocation,
                variantRows = variantRows,
                media = media,
            )
        }
    }

    // ── State helpers ───────────────────────────────────────────────────────

    private fun updateState(transform: (ProductFormUiState) -> ProductFormUiState) {
        // Replaces the whole state with the transform's result. Callers here run either from UI
        // handlers or in viewModelScope, which uses the main dispatcher.
        _state.value = transform(_state.value)
    }

    private fun updateExtras(transform: (ProductExtrasUiState) -> ProductExtrasUiState) {
        // In create mode extras is null, so this returns the state unchanged. As a result, every
        // variant and media action does nothing when there is no product yet.
        updateState { current ->
            current.extras?.let { current.copy(extras = transform(it)) } ?: current
        }
    }

    // ── Create-form fields ───────────────────────────────────────────────────

    fun onNameChange(text: String) = updateState { it.copy(name = text, errorMessage = null) }
    /**
     * Edits to the required inputs clear errorMessage. Optional fields such as description and
     * barcode leave it in place.
     */
    fun onSellingPriceChange(text: String) = updateState { it.copy(sellingPriceText = text, errorMessage = null) }
    fun onReserveSellingPriceChange(text: String) = updateState { it.copy(reserveSellingPriceText = text, errorMessage = null) }
    fun onDescriptionChange(text: String) = updateState { it.copy(descriptionText = text) }
    fun onMinStockChange(text: String) = updateState { it.copy(minStockText = text, errorMessage = null) }
    fun onBarcodeChange(text: String) = updateState { it.copy(barcodeText = text) }
    fun onCategorySelected(category: CategoryDto) = updateState { it.copy(selectedCategory = category) }

    fun onNeedsUnitChange(needsUnit: Boolean) {
        // Turning the unit off also clears selectedUnit, so submit sends no unitMeasureId. Turning
        // it back on restores nothing, so the unit starts unset.
        updateState { it.copy(needsUnit = needsUnit, selectedUnit = if (needsUnit) it.selectedUnit else null) }
    }

    fun onUnitSelected(unit: UnitMeasureDto) = updateState { it.copy(selectedUnit = unit) }
    fun onVendorSelected(vendor: UserDto) = updateState { it.copy(selectedVendor = vendor) }
    fun onStartingStockChange(text: String) = updateState { it.copy(startingStockText = text) }
    fun onStartingStockLocationSelected(locationId: String) = updateState { it.copy(startingStockLocationId = locationId) }

    /**
     * The uploaded URL only reaches the product when submit sends imgUrl. Until then it lives only
     * in the form state.
     */
    fun onImageSelected(file: File) {
        updateState { it.copy(isUploadingImage = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = cloudinaryRepository.uploadImage(file)) {
                is ApiResult.Success -> updateState { it.copy(isUploadingImage = false, imgUrl = result.data) }
                is ApiResult.Error -> updateState { it.copy(isUploadingImage = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    // ── Variants ─────────────────────────────────────────────────────────────

    fun addVariantRow() {
        // The new row starts with a null id. In create mode updateExtras drops this change.
        updateExtras {
            it.copy(
                variantRows = it.variantRows + VariantRow(key = "new-${System.nanoTime()}"),
                variantsDirty = true,
            )
        }
    }

    fun removeVariantRow(key: String) {
        // Only the local list changes. saveVariants sends the rows that remain as the full list.
        updateExtras { it.copy(variantRows = it.variantRows.filterNot { row -> row.key == key }, variantsDirty = true) }
    }

    fun onVariantNameChange(key: String, text: String) {
        updateVariantRow(key) { it.copy(name = text) }
    }

    fun onVariantPriceOverrideChange(key: String, text: String) {
        updateVariantRow(key) { it.copy(priceOverrideText = text) }
    }

    fun onVariantCompareAtChange(key: String, text: String) {
        updateVariantRow(key) { it.copy(compareAtPriceOverrideText = text) }
    }

    fun onVariantBarcodeChange(key: String, text: String) {
        updateVariantRow(key) { it.copy(barcodeText = text) }
    }

    fun onVariantAllocationChange(key: String, locationId: String, text: String) {
        // Adds or replaces one location's text in the map. Entries stay raw strings and are only
        // parsed in persistVariants.
        updateVariantRow(key) { it.copy(allocationText = it.allocationText + (locationId to text)) }
    }

    /**
     * Every row edit sets variantsDirty, even when the text is unchanged. An unknown key changes
     * no row but still sets the flag.
     */
    private fun updateVariantRow(key: String, transform: (VariantRow) -> VariantRow) = updateExtras {
        it.copy(
            variantRows = it.variantRows.map { row -> if (row.key == key) transform(row) else row },
            variantsDirty = true,
        )
    }

    fun saveVariants() {
        val productId = existingProduct?.id ?: return
        // This snapshot is what persistVariants sends. Edits made while the save runs are not
        // included, and the reload after success replaces them.
        val extras = _state.value.extras ?: return
        // Rows must have valid names and allocations matching each location's stock.
        if (!extras.canSaveVariants) return

        // Any old variantsError is cleared so only the outcome of this attempt is shown.
        updateExtras { it.copy(isSavingVariants = true, variantsError = null) }
        viewModelScope.launch { persistVariants(extras, productId) }
    }

    private suspend fun persistVariants(extras: ProductExtrasUiState, productId: String) {
        // Prices are parsed with toLongOrNull, so "1200" becomes Money(1200), while "12.50" or
        // blank text gives a null override.
        val outgoing = extras.variantRows.map { row ->
            ProductVariantDto(
                id = row.id,
                name = row.name.trim(),
                priceOverride = row.priceOverrideText.toLongOrNull()?.let(::Money),
                compareAtPriceOverride = row.compareAtPriceOverrideText.toLongOrNull()?.let(::Money),
                barcode = row.barcodeText.trim().ifBlank { null },
                allocations = extras.relevantLocations.mapNotNull { loc ->
                    val qty = row.allocationText[loc.id]?.toDoubleOrNull() ?: 0.0
                    // Zero, negative, blank or unparseable quantities are left out. Only locations
                    // in extras.relevantLocations are read, so allocationText entries for other
                    // locations are never sent.
                    if (qty > 0) VariantAllocationDto(stockLocationId = loc.id, quantity = qty) else null
                },
            )
        }
        when (val result = productsRepository.setVariants(productId, outgoing)) {
            is ApiResult.Success -> {
                // isSavingVariants is cleared before the reload because loadExtras never touches
                // it.
                updateExtras { it.copy(variantsDirty = false, isSavingVariants = false) }
                // Reloading rebuilds the rows from the server, so new rows get their server id.
                loadExtras(productId)
            }
            is ApiResult.Error -> updateExtras {
                // The rows stay as edited and variantsDirty stays set, so the user can retry.
                it.copy(isSavingVariants = false, variantsError = result.error.toUserMessage())
            }
        }
    }

    // ── Media ────────────────────────────────────────────────────────────────

    fun onMediaFileSelected(file: File, type: MediaType) {
        // mediaError is cleared at once so an earlier upload failure stops showing while this
        // upload runs.
        updateExtras { it.copy(isUploadingMedia = true, mediaError = null) }
        viewModelScope.launch { uploadSelectedMedia(type, file) }
    }

    private suspend fun uploadSelectedMedia(type: MediaType, file: File) {
        // This when is an exhaustive expression over MediaType, so a new media type will not
        // compile until it is handled here.
        val result = when (type) {
            MediaType.IMAGE -> cloudinaryRepository.uploadImage(file)
            MediaType.VIDEO -> cloudinaryRepository.uploadVideo(file)
        }
        when (result) {
            is ApiResult.Success -> updateExtras {
                // The new item goes at the end of the list. mediaDirty stays set until saveMedia
                // succeeds.
                it.copy(media = it.media + MediaRow(type, result.data), mediaDirty = true, isUploadingMedia = false)
            }
            is ApiResult.Error -> updateExtras {
                it.copy(isUploadingMedia = false, mediaError = result.error.toUserMessage())
            }
        }
    }

    /**
     * Works by index. An out-of-range index leaves the list unchanged but still sets mediaDirty.
     */
    fun removeMedia(index: Int) {
        updateExtras {
            it.copy(media = it.media.filterIndexed { i, _ -> i != index }, mediaDirty = true)
        }
    }

    fun moveMedia(index: Int, delta: Int) {
        updateExtras {
            // Example: on [x, y, z], index 2 with delta -1 gives [x, z, y]. Moving the first item
            // up gives target -1, so the state comes back unchanged and is not marked dirty.
            val target = index + delta
            if (target !in it.media.indices) return@updateExtras it
            val newList = it.media.toMutableList()
            // The target index is applied after the removal. Example: index 0 with delta 1 removes
            // x to leave [y, z], then inserts it at 1 to give [y, x, z].
            val item = newList.removeAt(index)
            newList.add(target, item)
            it.copy(media = newList, mediaDirty = true)
        }
    }

    /**
     * Passing null clears the tag. An out-of-range index changes no row but still sets mediaDirty.
     */
    fun onMediaVariantTagChange(index: Int, variantId: String?) {
        updateExtras {
            it.copy(
                media = it.media.mapIndexed { i, row ->
                    if (i == index) row.copy(variantId = variantId) else row
                },
                mediaDirty = true,
            )
        }
    }

    fun saveMedia() {
        val productId = existingProduct?.id ?: return
        // Unlike saveVariants, this runs whether or not mediaDirty is set.
        val extras = _state.value.extras ?: return

        // Clears mediaError so only this save's outcome is shown.
        updateExtras { it.copy(isSavingMedia = true, mediaError = null) }
        // The snapshot is taken before launch, so media edits made during the save are not sent
        // but stay in the list.
        viewModelScope.launch { persistMedia(extras, productId) }
    }

    private suspend fun persistMedia(extras: ProductExtrasUiState, productId: String) {
        // The whole list goes in one request. Positions are rewritten from list order, so the
        // first row is sent as 0, the next as 1, and so on.
        val result = productsRepository.setMedia(
            productId = productId,
            media = extras.media.mapIndexed { idx, m ->
                ProductMediaDto(type = m.type, url = m.url, position = idx, variantId = m.variantId)
            },
        )
        // On success the local list is kept as it is and not reloaded from the server.
        when (result) {
            is ApiResult.Success -> updateExtras { it.copy(mediaDirty = false, isSavingMedia = false) }
            is ApiResult.Error -> updateExtras {
                it.copy(isSavingMedia = false, mediaError = result.error.toUserMessage())
            }
        }
    }

    // ── Base product form submit ─────────────────────────────────────────────

    fun submit() {
        // The request below is built from this same snapshot, so edits made after submit is
        // pressed are not sent.
        val snapshot = _state.value
        if (snapshot.name.isBlank() || snapshot.sellingPriceText.isBlank() || snapshot.minStockText.isBlank()) {
            updateState { it.copy(errorMessage = "Enter a name, selling price, and low-stock threshold") }
            return
        }
        // A blank reserve price falls back to the selling price.
        val sellingPrice = snapshot.sellingPriceText.parseMoneyInput()
        // Example: selling "1,500" with a blank reserve sends 1500 for both prices.
        val reserveSellingPrice =
            if (snapshot.reserveSellingPriceText.isBlank()) sellingPrice else snapshot.reserveSellingPriceText.parseMoneyInput()

        // Each failure path below clears isSaving. The success path sends Saved instead.
        updateState { it.copy(isSaving = true, errorMessage = null) }

        viewModelScope.launch {
            // This check runs after isSaving is set, so the failure branch must clear it
            // again.
            val organizationId = sessionRepository.currentOrNull()?.organizationId
            if (organizationId == null) {
                updateState { it.copy(isSaving = false, errorMessage = "You're not signed in.") }
                return@launch
            }

            // Starting stock is recorded afterwards as a movement because it
            // needs the new product's id. The featured fields are not on the form, so an edit
            // keeps the existing values and a new product starts unfeatured.
            val request = CreateProductRequest(
                name = snapshot.name.trim(),
                categoryId = snapshot.selectedCategory?.id,
                description = snapshot.descriptionText.trim().takeIf { it.isNotBlank() },
                sellingPrice = sellingPrice,
                reserveSellingPrice = reserveSellingPrice,
                minStock = snapshot.minStockText.toDoubleOrNull(),
                imgUrl = snapshot.imgUrl,
                unitMeasureId = snapshot.selectedUnit?.id,
                vendorId = snapshot.selectedVendor?.id,
                organizationId = organizationId,
                // With variants in use and rows present, the product-level barcode is not sent.
                barcode = if (snapshot.extras?.useVariants == true && snapshot.extras.variantRows.isNotEmpty()) {
                    null
                } else {
                    // Otherwise the trimmed barcode is sent, or null when it is blank.
                    snapshot.barcodeText.trim().takeIf { it.isNotBlank() }
                },
                isFeatured = existingProduct?.isFeatured ?: false,
                featuredRank = existingProduct?.featuredRank,
            )

            // The same request body serves both create and update. Only the call changes.
            val productResult = if (existingProduct == null) {
                productsRepository.createProduct(request)
            } else {
                productsRepository.updateProduct(existingProduct.id, request)
            }

            when (productResult) {
                is ApiResult.Error -> updateState { it.copy(isSaving = false, errorMessage = productResult.error.toUserMessage()) }
                is ApiResult.Success -> {
                    val product = productResult.data
                    // A new product's starting stock is recorded as a
                    // PRODUCTION movement at the chosen location.
                    val quantity = snapshot.startingStockText.toDoubleOrNull()
                    val locationId = snapshot.startingStockLocationId
                    // Only new products get a movement. Example: "10" with a chosen location
                    // records 10.0, while "0", blank text or no location records nothing.
                    if (existingProduct == null && quantity != null && quantity > 0.0 && locationId != null) {
                        stockMovementsRepository.create(
                            CreateStockMovementRequest(
                                type = MovementType.PRODUCTION,
                                productId = product.id,
                                quantity = quantity,
                                toLocationId = locationId,
                            )
                        )
                    }
                    // send suspends only when the buffer is full.
                    _events.send(ProductFormEvent.Saved)
                }
            }
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets product JSON that has extra fields decode into ProductDto.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A null string gives create mode. Otherwise the JSON is decoded into the product to edit,
         * and malformed JSON makes decodeFromString throw while the ViewModel is being created.
         */
        fun factory(existingProductJson: String?): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = container()
                val existingProduct = existingProductJson?.let { json.decodeFromString(ProductDto.serializer(), it) }
                ProductFormViewModel(
                    productsRepository = c.productsRepository,
                    categoriesRepository = c.categoriesRepository,
                    usersRepository = c.usersRepository,
                    cloudinaryRepository = c.cloudinaryRepository,
                    organizationRepository = c.organizationRepository,
                    stockRepository = c.stockRepository,
                    stockMovementsRepository = c.stockMovementsRepository,
                    sessionRepository = c.sessionRepository,
                    existingProduct = existingProduct,
                )
            }
        }
    }
}

/**
 * Whole shillings: digits after a decimal point are dropped, then non-digits, so "1,500.50" gives
 * 1500, and empty input gives 0.
 */
private fun String.parseMoneyInput(): Money = Money(substringBefore('.').filter { it.isDigit() }.toLongOrNull() ?: 0L)
