/*
 * Orders stock locations alphabetically by name, casting each argument to StockLocationDto before
 * comparing.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.StockLocationDto

class LocationNameComparator<T> : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues(
        (a as StockLocationDto).name,
        (b as StockLocationDto).name
    )
}
