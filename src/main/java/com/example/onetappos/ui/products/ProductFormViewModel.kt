package com.example.onetappos.ui.products

import com.example.onetappos.data.model.Money

/**
 * Non-digits are stripped, so "12.50" gives 1250, and empty input gives 0.
 */
private fun parseMoneyInput(text: String): Money = Money(text.filter { it.isDigit() }.toLongOrNull() ?: 0L)
