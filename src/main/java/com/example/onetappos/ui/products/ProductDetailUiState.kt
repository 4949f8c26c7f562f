/*
 * Models what the product detail screen can show: a loading state, a failure with a message, or
 * the loaded product with its variants, supporting names, currency and delete-dialog state.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductVariantDto

sealed interface ProductDetailUiState {
    data object Loading : ProductDetailUiState
    data class Error(val message: String) : ProductDetailUiState
    /**
     * The delete fields default, so newly loaded content starts with no deletion running, no error
     * and no confirmation shown.
     */
    data class Content(
        val product: ProductDto,
        val variants: List<ProductVariantDto>,
        /** location id → display name */
        val locationNames: Map<String, String>,
        val vendorName: String?,
        val currency: String,
        val isDeleting: Boolean = false,
        val deleteError: String? = null,
        val showDeleteConfirm: Boolean = false,
    ) : ProductDetailUiState
}
