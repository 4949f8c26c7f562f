/*
 * Adapts a per-item content-type function so it looks items up by list index.
 */
package com.example.onetappos.ui.stockmovements

private class ItemContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
