/*
 * Adapts a per-item key function so it takes a list index instead.
 */
package com.example.onetappos.ui.stockmovements

private class ItemKeyAdapter<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
