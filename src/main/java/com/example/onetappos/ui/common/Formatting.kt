package com.example.onetappos.ui.common

import com.example.onetappos.data.model.Money
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.absoluteValue

/** Whole units with grouping, e.g. "UGX 12,000" or "-UGX 500"; ASCII only (receipt printers). */
fun Money.format(currency: String): String {
    val digits = String.format(Locale.US, "%,d", shillings.absoluteValue)
    return (if (shillings < 0) "-" else "") + "$currency $digits"
}

fun formatDate(millis: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(millis))

fun formatDateTime(millis: Long): String =
    SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(Date(millis))

/** "1 item", "3 items". */
fun pluralize(count: Int, singular: String): String = "$count $singular" + if (count == 1) "" else "s"
