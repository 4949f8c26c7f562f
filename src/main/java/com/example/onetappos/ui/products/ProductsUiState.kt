/*
 * Models the products screen as loading, loaded content or an error. Content keeps the full loaded
 * lists with the current search, category and low-stock settings, and derives the visible list and
 * the low-stock count from them on each read.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.ProductDto

sealed interface ProductsUiState {
    data object Loading : ProductsUiState

    data class Content(
        val products: List<ProductDto>,
        val categories: List<CategoryDto>,
        val currency: String,
        val searchQuery: String = "",
        val selectedCategoryId: String? = null,
        /**
         * Client-side quick filter: the chip just narrows the already-loaded
         * list to products at or below their min-stock threshold.
         */
        val onlyLowStock: Boolean = false,
        val addStock: AddStockState? = null,
    ) : ProductsUiState {
        /**
         * All three filters must pass. A blank query or a null category lets every product through
         * that filter.
         */
        val filtered: List<ProductDto>
            get() = products.filter { product ->
                (searchQuery.isBlank() || product.name.contains(searchQuery, ignoreCase = true)) &&
                    (selectedCategoryId == null || product.categoryId == selectedCategoryId) &&
                    (!onlyLowStock || product.isLowStock)
            }

        /** Number of products currently at or below their min-stock threshold. */
        val lowStockCount: Int
            get() = products.count { it.isLowStock }

        private val ProductDto.isLowStock: Boolean
            get() {
                // A product with no minimum or no quantity never counts as low stock. Quantity 5
                // with minimum 5 does.
                val minStock = this.minStock ?: return false
                val qty = totalStockQuantity ?: return false
                return qty <= minStock
            }
    }

    data class Error(val message: String) : ProductsUiState
}
