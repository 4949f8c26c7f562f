/*
 * Direction of a wallet entry, serialized as the lowercase strings credit and debit.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WalletTransactionType {
    @SerialName("credit") CREDIT,
    @SerialName("debit") DEBIT,
}
