package com.example.onetappos.ui.expenses

import com.example.onetappos.data.model.Money

/** Parses a numeric entry ("1234") into whole-shilling [Money]. Non-digits are stripped. */
internal fun parseMoneyInput(text: String): Money {
    // Digits after a decimal point are dropped, so "1,500.50" becomes 1500. Empty input or digits
    // past Long range give 0.
    val digits = text.substringBefore('.').filter { it.isDigit() }
    return Money(digits.toLongOrNull() ?: 0L)
}
