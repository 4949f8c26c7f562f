/*
 * Drives the home sale screen: it picks a stock location, loads that location's stocks and
 * categories into a Ready state, builds the cart from taps and barcode lookups, and submits the
 * sale. All screen state lives in one StateFlow, and user actions edit it through updateReady, so
 * actions that arrive while loading or showing an error are dropped. The variants flag is fetched
 * in init alongside location resolution, so taps made before it arrives add products without a
 * variant picker. A completed sale is sent as a one-shot event with receipt data, then the cart
 * resets and stock levels reload.
 */
package com.example.onetappos.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CategoriesRepository
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.SalesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.model.BarcodeLookupResponse
import com.example.onetappos.data.model.CreateSaleItemRequest
import com.example.onetappos.data.model.CreateSaleRequest
import com.example.onetappos.data.model.EpochMillis
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.Session
import com.example.onetappos.data.model.StockDto
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.ReceiptLineArgs
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

// Keeps only the digits of the input; an empty or unparsable result counts as zero.
internal fun parseMoneyInput(text: String): Money =
    Money(text.filter(Char::isDigit).toLongOrNull() ?: 0L)

/**
 * The Factory in the companion object supplies these repositories from the app container.
 */
class HomeViewModel(
    private val stockRepository: StockRepository,
    private val categoriesRepository: CategoriesRepository,
    private val salesRepository: SalesRepository,
    private val sessionRepository: SessionRepository,
    private val productsRepository: ProductsRepository,
    private val organizationRepository: OrganizationRepository,
) : ViewModel() {

    // Starts as Loading; resolveInitialLocation or selectLocation replaces it.
    private val _state = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val state: StateFlow<HomeUiState> = _state

    // Buffered so a sale event is held until the screen collects it; receiveAsFlow hands each
    // event to one collector only.
    private val _events = Channel<HomeEvent>(Channel.BUFFERED)
    val events: Flow<HomeEvent> = _events.receiveAsFlow()

    // Cached by resolveInitialLocation; submitSale returns without doing anything while this is
    // null.
    private var session: Session? = null
    // Stays false when the organization call fails or returns no data.
    private var useVariants: Boolean = false

    init {
        viewModelScope.launch { resolveInitialLocation() }
        // Runs independently of the location coroutine above; nothing orders the two.
        viewModelScope.launch {
            val organization = organizationRepository.getMyOrganization() as? ApiResult.Success
            if (organization?.data != null) {
                useVariants = organization.data.useVariants
            }
        }
    }

    // Re-runs the whole resolution, including the assigned-location check, for example after an
    // Error state.
    fun retry() {
        viewModelScope.launch { resolveInitialLocation() }
    }

    fun changeLocation() {
        viewModelScope.launch { showPicker() }
    }

    /** Selects the session's assigned location, otherwise the last-used or first store location. */
    private suspend fun resolveInitialLocation() {
        _state.value = HomeUiState.Loading
        val auth = sessionRepository.currentOrNull().also { session = it }
        if (auth == null) {
            _state.value = HomeUiState.Error("You're not signed in.")
            return
        }
        when (val result = stockRepository.getAllLocations()) {
            is ApiResult.Success -> {
                // An assigned location is used even if its type is not STORE, and it locks the
                // choice.
                val assigned = auth.activeLocationId?.let { id -> result.data.find { it.id == id } }
                if (assigned != null) {
                    selectLocation(assigned, canChangeLocation = false)
                    return
                }

                // Example: with stores A and C and a remembered id of C, C is selected and can be
                // changed; with only store A, A is selected and locked.
                val storeLocations = result.data.filter { it.type == "STORE" }
                if (storeLocations.isEmpty()) {
                    _state.value = HomeUiState.NoSellableLocations
                } else {
                    val remembered = sessionRepository.lastSelectedLocationIdOrNull()
                    // A remembered id that matches none of the stores falls back to the first
                    // store.
                    val locationToSelect = remembered
                        ?.let { id -> storeLocations.find { it.id == id } }
                        ?: storeLocations.first()
                    selectLocation(locationToSelect, canChangeLocation = storeLocations.size > 1)
                }
            }
            is ApiResult.Error -> _state.value = HomeUiState.Error(result.error.toUserMessage())
        }
    }

    /** Shows the store location picker, or selects the only store location directly. */
    private suspend fun showPicker() {
        // Unlike resolveInitialLocation, this ignores the session's assigned location and offers
        // only STORE locations.
        when (val result = stockRepository.getAllLocations()) {
            is ApiResult.Success -> {
                val storeLocations = result.data.filter { it.type == "STORE" }
                if (storeLocations.isEmpty()) {
                    _state.value = HomeUiState.NoSellableLocations
                } else if (storeLocations.size == 1) {
                    selectLocation(storeLocations.first(), canChangeLocation = false)
                } else {
                    val remembered = sessionRepository.lastSelectedLocationIdOrNull()
                    _state.value = HomeUiState.PickLocation(storeLocations, remembered)
                }
            }
            is ApiResult.Error -> _state.value = HomeUiState.Error(result.error.toUserMessage())
        }
    }

    // Entry point for a choice made in the picker; it always allows changing again and saves the
    // choice as last used.
    fun selectLocation(location: StockLocationDto) {
        selectLocation(location, canChangeLocation = true)
    }

    private fun selectLocation(location: StockLocationDto, canChangeLocation: Boolean) {
        viewModelScope.launch {
            // Only changeable selections are saved, so an assigned or sole location never
            // overwrites the remembered id.
            if (canChangeLocation) {
                sessionRepository.updateLastSelectedLocation(location.id)
            }

            _state.value = HomeUiState.Loading
            // Uses the cached session's currency, then a fresh session read, and finally "UGX"
            // when neither has one.
            val currency = session?.currency ?: sessionRepository.currentOrNull()?.currency ?: "UGX"

            val stocksResult = stockRepository.getStocks(location.id)
            // A stock failure ends in Error, and categories are not fetched.
            if (stocksResult is ApiResult.Error) {
                _state.value = HomeUiState.Error(stocksResult.error.toUserMessage())
                return@launch
            }
            // Error has already returned above, so the result is treated as Success; stocks
            // without a product are dropped, as refreshStocks does.
            val stocks = (stocksResult as ApiResult.Success).data.filter { it.product != null }

            // A categories failure becomes an empty list, and the screen still reaches Ready.
            val categories = (categoriesRepository.getCategories() as? ApiResult.Success)?.data ?: emptyList()

            // A fresh Ready state, so the search, category filter, cart and payment inputs all
            // reset whenever the location changes.
            _state.value = HomeUiState.Ready(
                location = location,
                canChangeLocation = canChangeLocation,
                currency = currency,
                stocks = stocks,
                categories = categories,
            )
        }
    }

    // Applies the transform only when the current state is Ready; in any other state the call does
    // nothing.
    private fun updateReady(transform: (HomeUiState.Ready) -> HomeUiState.Ready) {
        val current = _state.value as? HomeUiState.Ready ?: return
        _state.value = transform(current)
    }

    // Typing clears any shown error.
    fun onSearchQueryChange(query: String) = updateReady { it.copy(searchQuery = query, errorMessage = null) }

    fun onCategorySelected(categoryId: String?) = updateReady { it.copy(selectedCategoryId = categoryId) }

    /** Treats the trimmed search text as a barcode and adds the matching product to the cart. */
    fun onSearchSubmit() {
        val current = _state.value as? HomeUiState.Ready ?: return
        val code = current.searchQuery.trim()
        // Blank or whitespace-only search text is ignored.
        if (code.isEmpty()) return

        viewModelScope.launch {
            // A failed lookup is silent here, unlike onBarcodeScanned, which shows a message.
            val barcodeResult = resolveBarcode(code) ?: return@launch
            addBarcodeMatchToCart(barcodeResult)
        }
    }

    fun onBarcodeScanned(code: String) {
        if (_state.value !is HomeUiState.Ready) return
        viewModelScope.launch {
            val barcodeResult = resolveBarcode(code)
            if (barcodeResult == null) {
                updateReady { it.copy(errorMessage = "No product found for that barcode") }
            } else {
                addBarcodeMatchToCart(barcodeResult)
            }
        }
    }

    // Every error result becomes null, so "not found" and a failed request look the same to
    // callers.
    private suspend fun resolveBarcode(code: String): BarcodeLookupResponse? {
        val result = productsRepository.lookupByBarcode(code)
        return (result as? ApiResult.Success)?.data
    }

    fun onBarcodeScanFailed(message: String) = updateReady { it.copy(errorMessage = message) }

    private fun addBarcodeMatchToCart(match: BarcodeLookupResponse) {
        val current = _state.value as? HomeUiState.Ready ?: return
        // The product is matched against stocks of the current location only, and the first stock
        // with that product id is used.
        val stock = current.stocks.find { it.productId == match.product.id }
        if (stock == null) {
            updateReady { it.copy(errorMessage = "That barcode matched a product not stocked at this location") }
            return
        }
        addToCart(stock, match.variant)
        // The search text is cleared even when addToCart left the cart unchanged because nothing
        // is available.
        updateReady { it.copy(searchQuery = "") }
    }

    /**
     * When variants are in use, opens a picker with the product's variants.
     * A product without variants goes straight to the cart.
     */
    fun onProductTapped(stock: StockDto) {
        // Without variants the product goes straight to the cart, whether or not it has any.
        if (!useVariants) {
            addToCart(stock)
            return
        }

        // Opens the picker at once in its loading state while the variants are fetched.
        updateReady { it.copy(variantPicker = VariantPickerState(stock, emptyList(), true)) }
        viewModelScope.launch {
            val variants = (productsRepository.getVariants(stock.productId) as? ApiResult.Success)?.data ?: emptyList()
            // A failed variant fetch is treated like having no variants: the picker closes and the
            // plain product is added.
            if (variants.isEmpty()) {
                updateReady { it.copy(variantPicker = null) }
                addToCart(stock)
            } else {
                updateReady { it.copy(variantPicker = VariantPickerState(stock, variants)) }
            }
        }
    }

    fun dismissVariantPicker() = updateReady { it.copy(variantPicker = null) }

    fun selectVariant(variant: ProductVariantDto) {
        val current = _state.value as? HomeUiState.Ready ?: return
        // Does nothing if the picker was already closed, since the stock comes from the picker
        // state.
        val stock = current.variantPicker?.stock ?: return
        updateReady { it.copy(variantPicker = null) }
        addToCart(stock, variant)
    }

    fun addToCart(stock: StockDto, variant: ProductVariantDto? = null) = updateReady { current ->
        val existing = current.cart.find { it.stock.id == stock.id && it.variant?.id == variant?.id }
        // For a new line, a zero-quantity CartLine is built only to read how many units are
        // available.
        val maxQuantity = (existing ?: CartLine(stock, 0, variant = variant)).availableQuantity.toInt()

        // With nothing available the state is returned unchanged and no error is shown.
        if (maxQuantity <= 0) {
            current
        } else if (existing != null) {
            current.copy(cart = current.cart.map {
                // Increments are capped at availability; for example, with 3 available, a line
                // already at 3 stays at 3.
                if (it.lineKey == existing.lineKey) it.copy(quantity = (it.quantity + 1).coerceAtMost(maxQuantity))
                else it
            })
        } else {
            current.copy(cart = current.cart + CartLine(stock, 1, variant = variant))
        }
    }

    fun updateQuantity(lineKey: String, quantity: Int) = updateReady { current ->
        if (quantity <= 0) {
            current.copy(cart = current.cart.filterNot { it.lineKey == lineKey })
        } else {
            current.copy(cart = current.cart.map {
                // Clamped to availability; for example, entering 10 with 4 available gives 4.
                if (it.lineKey == lineKey) it.copy(quantity = quantity.coerceAtMost(it.availableQuantity.toInt()))
                else it
            })
        }
    }

    fun removeFromCart(lineKey: String) = updateReady { it.copy(cart = it.cart.filterNot { line -> line.lineKey == lineKey }) }

    // Only the line with the given key changes; non-digits are stripped, so "abc" parses to zero
    // and is then raised to the reserve selling price.
    fun updateCustomPrice(lineKey: String, priceText: String) = updateReady { current ->
        current.copy(cart = current.cart.map { line ->
            if (line.lineKey != lineKey) {
                line
            } else {
                // A custom price never goes below the product's reserve selling price.
                line.copy(line.stock, line.quantity, parseMoneyInput(priceText).coerceAtLeast(line.product.reserveSellingPrice))
            }
        })
    }

    fun onAmountReceivedChange(text: String) = updateReady { it.copy(amountReceivedText = text, errorMessage = null) }

    fun onPaymentMethodChange(method: PaymentMethod) = updateReady { it.copy(paymentMethod = method, errorMessage = null) }

    fun onCustomerPhoneChange(phone: String) = updateReady { it.copy(customerPhone = phone, errorMessage = null) }

    fun submitSale() {
        val current = _state.value as? HomeUiState.Ready ?: return
        // Without a cached session the submit is ignored and no message is shown.
        val sessionData = session ?: return
        if (current.cart.isEmpty()) {
            updateReady { it.copy(errorMessage = "Add at least one item to the cart") }
            return
        }

        // For cash, the amount received must cover the total and is sent as entered; for example,
        // a total of 7000 and 10000 received gives a change of 3000.
        val amountReceived = if (current.paymentMethod == PaymentMethod.CASH) {
            if (current.amountReceived < current.cartTotal) {
                updateReady { it.copy(errorMessage = "Amount received is less than the total") }
                return
            }
            current.amountReceived
        } else {
            // For mobile money, the phone number only has to be non-blank; the amount received is
            // set to the total, so the change is zero.
            if (current.customerPhone.isBlank()) {
                updateReady { it.copy(errorMessage = "Enter the customer's mobile money number") }
                return
            }
            current.cartTotal
        }
        val changeReturned = amountReceived - current.cartTotal

        // Marks the sale as submitting before the request starts; the flag is cleared on both
        // success and failure.
        updateReady { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // One timestamp is shared by every item, the sale and the receipt.
            val nowMillis = EpochMillis(System.currentTimeMillis())
            // Built from the state captured before launch, so cart edits made during submission
            // are not sent; the payment method becomes "cash" or "mobile_money", and a phone
            // number is only set for mobile money.
            val request = CreateSaleRequest(
                items = current.cart.map {
                    CreateSaleItemRequest(
                        productId = it.product.id,
                        variantId = it.variant?.id,
                        product = it.product,
                        quantity = it.quantity,
                        price = it.unitPrice,
                        subtotal = it.lineSubtotal,
                        stockLocationId = current.location.id,
                        createdAt = nowMillis,
                    )
                },
                organizationId = sessionData.organizationId,
                stockLocationId = current.location.id,
                totalAmount = current.cartTotal,
                amountReceived = amountReceived,
                change = changeReturned,
                createdAt = nowMillis,
                paymentMethod = if (current.paymentMethod == PaymentMethod.CASH) "cash" else "mobile_money",
                phoneNumber = if (current.paymentMethod == PaymentMethod.MOBILE_MONEY) current.customerPhone else null,
            )

            // On failure the cart and inputs are kept, and only the error message and submitting
            // flag change.
            when (val result = salesRepository.createSale(request)) {
                is ApiResult.Success -> {
                    // The receipt takes its currency from the session, not from the Ready state,
                    // and passes amounts as their shillings values.
                    val receipt = ReceiptArgs(
                        organizationName = sessionData.organizationName,
                        currency = sessionData.currency,
                        items = current.cart.map {
                            ReceiptLineArgs(
                                name = it.displayName,
                                quantity = it.quantity,
                                unitPrice = it.unitPrice.shillings,
                                subtotal = it.lineSubtotal.shillings,
                            )
                        },
                        totalAmount = current.cartTotal.shillings,
                        amountReceived = amountReceived.shillings,
                        change = changeReturned.shillings,
                        createdAtMillis = nowMillis.millis,
                    )
                    // The event is sent before the cart is cleared.
                    _events.send(HomeEvent.SaleCompleted(receipt))
                    // Resets the cart and payment inputs and returns to cash, keeping the search
                    // text, category and location.
                    updateReady {
                        it.copy(
                            cart = emptyList(),
                            amountReceivedText = "",
                            paymentMethod = PaymentMethod.CASH,
                            customerPhone = "",
                            isSubmitting = false,
                        )
                    }
                    // Reloads stock levels from the server after the sale is recorded.
                    refreshStocks()
                }
                is ApiResult.Error -> updateReady { it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    /** Reloads the stock levels of the current location. */
    private fun refreshStocks() {
        // A failed reload is ignored, and the old stock list stays.
        val current = _state.value as? HomeUiState.Ready ?: return
        viewModelScope.launch {
            val stocksResult = stockRepository.getStocks(current.location.id)
            if (stocksResult is ApiResult.Success) {
                updateReady { it.copy(stocks = stocksResult.data.filter { stock -> stock.product != null }) }
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the repositories held by the app container.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val appContainer = container()
                HomeViewModel(
                    stockRepository = appContainer.stockRepository,
                    categoriesRepository = appContainer.categoriesRepository,
                    salesRepository = appContainer.salesRepository,
                    sessionRepository = appContainer.sessionRepository,
                    productsRepository = appContainer.productsRepository,
                    organizationRepository = appContainer.organizationRepository,
                )
            }
        }
    }
}
