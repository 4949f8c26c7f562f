package com.example.onetappos.ui.products

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.VariantAllocationDto
import com.example.onetappos.ui.common.toUserMessage

private suspend fun ProductFormViewModel.saveVariants(extras: ProductExtrasUiState, productId: String) {
        // Price texts that don't parse as whole numbers are sent as null, not zero, and a blank
        // barcode becomes null.
        val outgoing = extras.variantRows.map { row ->
            ProductVariantDto(
                id = row.id,
                name = row.name.trim(),
                priceOverride = row.priceOverrideText.toLongOrNull()?.let(::Money),
                compareAtPrice = row.compareAtPriceOverrideText.toLongOrNull()?.let(::Money),
                barcode = row.barcodeText.trim().ifBlank { null },
                allocations = extras.relevantLocations.mapNotNull { loc ->
                    val qty = row.allocationText[loc.id]?.toDoubleOrNull() ?: 0.0
                    // Only relevant locations are considered; blank, unparsable, zero or negative
                    // quantities send no allocation.
                    if (qty > 0) VariantAllocationDto(locationId = loc.id, quantity = qty) else null
                },
            )
        }
        val result = productsRepository.setVariants(productId, outgoing)
        when (result) {
            is ApiResult.Success -> {
                updateExtras { it.copy(variantsDirty = false, savingVariants = false) }
                // Extras are reloaded only after a successful save.
                loadExtras(productId)
            }
            is ApiResult.Error -> updateExtras {
                it.copy(savingVariants = false, variantsError = result.error.toUserMessage())
            }
        }
    }
