/*
 * Holds the screen state for a product's variant and media extras, with derived checks that decide
 * whether variants may be saved. Per-location allocation text from every variant row is summed and
 * compared with that location's stock, counting only locations with positive stock. Saving needs
 * either no variant rows, or matching allocations plus non-blank names that are unique ignoring
 * case.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.StockLocationDto
import kotlin.math.abs

data class ProductExtrasUiState(
    val useVariants: Boolean = false,
    val useCompareAtPrice: Boolean = false,
    val isLoading: Boolean = true,
    val loadError: String? = null,

    val locations: List<StockLocationDto> = emptyList(),
    val stockByLocation: Map<String, Double> = emptyMap(),

    val variantRows: List<VariantRow> = emptyList(),
    val variantsDirty: Boolean = false,
    val isSavingVariants: Boolean = false,
    val variantsError: String? = null,

    val media: List<MediaRow> = emptyList(),
    val mediaDirty: Boolean = false,
    val isUploadingMedia: Boolean = false,
    val isSavingMedia: Boolean = false,
    val mediaError: String? = null,
) {
    /** Locations that have stock on this product. */
    val relevantLocations: List<StockLocationDto>
        get() = locations.filter { (stockByLocation[it.id] ?: 0.0) > 0.0 }

    /** Total allocated across all variants at [locationId]. */
    fun allocatedAt(locationId: String): Double =
        variantRows.sumOf { row -> row.allocationText[locationId]?.toDoubleOrNull() ?: 0.0 }

    /** True when every relevant location is fully allocated. */
    val allAllocationsMatch: Boolean
        get() = relevantLocations.all { loc ->
            val allocated = allocatedAt(loc.id)
            val total = stockByLocation[loc.id] ?: 0.0
            // Blank or unparseable text counts as 0, so stock 5 split as "2" and "3" matches; the
            // 0.001 tolerance absorbs floating-point sums.
            abs(allocated - total) < 0.001
        }

    val variantNamesValid: Boolean
        get() {
            val names = variantRows.map { it.name.trim() }
            // Names are trimmed and lowercased first, so "Red" and " red " are duplicates.
            return names.all { it.isNotEmpty() } && names.map { it.lowercase() }.toSet().size == names.size
        }

    val canSaveVariants: Boolean
        get() = variantRows.isEmpty() || (allAllocationsMatch && variantNamesValid)
}
