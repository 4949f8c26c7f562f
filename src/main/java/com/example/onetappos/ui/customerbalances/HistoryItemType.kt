/*
 * Lists the three kinds of entry a HistoryItem row can record.
 */
package com.example.onetappos.ui.customerbalances

enum class HistoryItemType { SALE, PAYMENT, ADJUSTMENT }
