/*
 * Holds the product form's screen state, with prices, stock amounts and barcode kept as raw text
 * strings; isEditing is the only field without a default.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.model.UnitMeasureDto
import com.example.onetappos.data.model.UserDto

/**
 * The nullable choices (category, unit, vendor, image URL, starting stock location and extras)
 * start as null, and storeLocations starts as an empty list.
 */
data class ProductFormUiState(
    val isEditing: Boolean,
    val name: String = "",
    val sellingPriceText: String = "",
    val reserveSellingPriceText: String = "",
    val descriptionText: String = "",
    val minStockText: String = "",
    val barcodeText: String = "",
    val imgUrl: String? = null,
    val isUploadingImage: Boolean = false,
    val selectedCategory: CategoryDto? = null,
    val needsUnit: Boolean = false,
    val selectedUnit: UnitMeasureDto? = null,
    val selectedVendor: UserDto? = null,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val storeLocations: List<StockLocationDto> = emptyList(),
    val startingStockText: String = "",
    val startingStockLocationId: String? = null,
    val extras: ProductExtrasUiState? = null
)
