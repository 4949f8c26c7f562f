package com.example.onetappos.ui.customerbalances

import com.example.onetappos.data.model.Money

/**
 * One row in a customer's balance history.
 */
data class HistoryItem(
    val date: Long,
    val type: HistoryItemType,
    val description: String,
    val amount: Money,
)
