/*
 * Describes one receipt line, encoded nested inside ReceiptArgs.items.
 */
package com.example.onetappos.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptLineArgs(
    val name: String,
    val quantity: Int,
    val unitPrice: Long,
    val subtotal: Long,
)
