/*
 * Names the cause of a wallet entry, with each constant read and written under its lowercase
 * snake_case serial name.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WalletTransactionReason {
    @SerialName("order_payment") ORDER_PAYMENT,
    @SerialName("sale_payment") SALE_PAYMENT,
    @SerialName("withdrawal") WITHDRAWAL,
    @SerialName("withdrawal_reversal") WITHDRAWAL_REVERSAL,
}
