/*
 * Defines which order statuses count as open and the forward transitions allowed from each status,
 * plus a same-day check on epoch millis.
 */
package com.example.onetappos.ui.sales

import com.example.onetappos.data.model.OrderStatus
import java.util.Calendar

/**
 * Delivered and cancelled are left out, matching the terminal states below.
 */
val OPEN_ORDER_STATUSES = setOf(
    OrderStatus.PENDING, OrderStatus.CONFIRMED, OrderStatus.OUT_FOR_DELIVERY,
)

/** The statuses eligible as the *next* step from this one. */
fun OrderStatus.nextStatuses(): List<OrderStatus> = when (this) {
    OrderStatus.PENDING -> listOf(OrderStatus.CONFIRMED, OrderStatus.CANCELLED)
    OrderStatus.CONFIRMED -> listOf(OrderStatus.OUT_FOR_DELIVERY, OrderStatus.CANCELLED)
    OrderStatus.OUT_FOR_DELIVERY -> listOf(OrderStatus.DELIVERED, OrderStatus.CANCELLED)
    // Terminal states offer no further step.
    OrderStatus.DELIVERED, OrderStatus.CANCELLED -> emptyList()
}

/**
 * Compares year and day-of-year in the device's default time zone, so 23:59 and 00:01 the next day
 * count as different days.
 */
private fun isToday(epochMillis: Long): Boolean {
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = epochMillis }
    return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
}
