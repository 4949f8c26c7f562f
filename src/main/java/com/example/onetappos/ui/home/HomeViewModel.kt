package com.example.onetappos.ui.home

import com.example.onetappos.data.model.Money

// Keeps only the digits of the input; an empty or unparsable result counts as zero.
internal fun parseMoneyInput(text: String): Money =
    Money(text.filter(Char::isDigit).toLongOrNull() ?: 0L)
