/*
 * A key function that ignores its item and always returns null.
 */
package com.example.onetappos.ui.stockmovements

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
