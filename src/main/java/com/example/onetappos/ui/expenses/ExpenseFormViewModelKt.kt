package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.Money

/** Parses a numeric entry ("1234") into [Money]. Non-digits are stripped. */
internal fun parseMoneyInput(text: String): Money {
    // "12.50" becomes 1250. Empty input or digits past Long range give 0.
    val digits = text.filter { it.isDigit() }
    return Money(digits.toLongOrNull() ?: 0L)
}
