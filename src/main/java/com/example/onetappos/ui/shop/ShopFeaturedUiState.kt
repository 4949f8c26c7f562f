/*
 * Screen state for featured products: loading, error, or content that keeps featured and other
 * products apart.
 */
package com.example.onetappos.ui.shop

import com.example.onetappos.data.model.ProductDto

sealed interface ShopFeaturedUiState {
    data object Loading : ShopFeaturedUiState
    data class Content(
        val featured: List<ProductDto>,
        val notFeatured: List<ProductDto>,
        val currency: String,
        val searchQuery: String = "",
        val updatingId: String? = null,
        val errorMessage: String? = null
    ) : ShopFeaturedUiState {
        val combined: List<ProductDto> get() = featured + notFeatured
        /**
         * Recomputed on each read from combined, so featured items come first; the default empty
         * query matches every name.
         */
        val filtered: List<ProductDto> get() = combined.filter {
            it.name.contains(searchQuery, ignoreCase = true)
        }
    }
    data class Error(val message: String) : ShopFeaturedUiState
}
