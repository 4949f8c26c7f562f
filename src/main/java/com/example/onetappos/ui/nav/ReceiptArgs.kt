/*
 * Bundles a receipt's lines, payment amounts and creation time into one serializable value.
 */
package com.example.onetappos.ui.nav

import kotlinx.serialization.Serializable

/**
 * Its generated serializer backs encodeToJson and decodeReceiptArgs.
 */
@Serializable
data class ReceiptArgs(
    val organizationName: String,
    val currency: String,
    val items: List<ReceiptLineArgs>,
    val totalAmount: Long,
    val amountReceived: Long,
    val change: Long,
    val createdAtMillis: Long,
)
