/*
 * Holds one district's delivery fee as display text, identified by key.
 */
package com.example.onetappos.ui.shop

data class DeliveryFeeRow(
    val key: String,
    val district: String,
    val feeText: String,
)
