/*
 * Models each state of the home sale screen: loading, no sellable locations, an error message, a
 * location choice, and Ready, which holds the loaded stock, categories, cart and payment inputs
 * and derives the visible product list and money totals from them on each read.
 */
package com.example.onetappos.ui.home

import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.StockDto
import com.example.onetappos.data.model.StockLocationDto

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data object NoSellableLocations : HomeUiState
    data class Error(val message: String) : HomeUiState
    data class PickLocation(
        val locations: List<StockLocationDto>,
        val lastUsedLocationId: String? = null
    ) : HomeUiState
    data class Ready(
        val location: StockLocationDto,
        val canChangeLocation: Boolean,
        val currency: String,
        val stocks: List<StockDto>,
        val categories: List<CategoryDto>,
        val searchQuery: String = "",
        val selectedCategoryId: String? = null,
        val cart: List<CartLine> = emptyList(),
        val amountReceivedText: String = "",
        val paymentMethod: PaymentMethod = PaymentMethod.CASH,
        val customerPhone: String = "",
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null,
        val variantPicker: VariantPickerState? = null
    ) : HomeUiState {
        /**
         * Stocks with no product are always hidden; a blank query or a null category matches
         * everything, so with both unset every stock that has a product is listed.
         */
        val filteredStocks: List<StockDto>
            get() = stocks.filter { stock ->
                val product = stock.product ?: return@filter false
                val matches = searchQuery.isBlank() ||
                    product.name.contains(searchQuery, ignoreCase = true)
                val inCategory = selectedCategoryId == null ||
                    product.categoryId == selectedCategoryId
                matches && inCategory
            }

        val cartTotal: Money get() = cart.fold(Money.ZERO) { acc, line ->
            acc + line.lineSubtotal
        }
        /**
         * Parsed on each read, so the text "10,000" gives 10000 and an empty field gives zero.
         */
        val amountReceived: Money get() = parseMoneyInput(amountReceivedText)
        val change: Money get() = amountReceived - cartTotal
    }
}
