/*
 * Holds the stock whose variants are offered, the fetched variants, and a loading flag.
 */
package com.example.onetappos.ui.home

import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.StockDto

data class VariantPickerState(
    val stock: StockDto,
    val variants: List<ProductVariantDto>,
    val isLoading: Boolean = false
)
