package com.example.onetappos.ui.stocklocations

/** Returns null for any item */
@Suppress("UNUSED_PARAMETER")
object NullKeyFunction : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument: every input, null included, maps to null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
