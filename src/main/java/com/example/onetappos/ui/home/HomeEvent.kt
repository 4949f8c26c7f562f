/*
 * Declares the home events; a completed sale carries its receipt arguments.
 */
package com.example.onetappos.ui.home

import com.example.onetappos.ui.nav.ReceiptArgs

sealed interface HomeEvent {
    data class SaleCompleted(val receiptArgs: ReceiptArgs) : HomeEvent
}
