/*
 * Orders product media by position, treating a missing position as 0 so it sorts with position 0.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.ProductMediaDto

class MediaPositionComparator<T> : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues(
        (a as ProductMediaDto).position ?: 0,
        (b as ProductMediaDto).position ?: 0
    )
}
