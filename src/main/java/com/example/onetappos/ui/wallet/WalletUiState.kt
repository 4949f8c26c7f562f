/*
 * Describes what the wallet screen shows: a spinner while loading, an error message, or the loaded
 * balance, transaction history and withdrawals.
 */
package com.example.onetappos.ui.wallet

import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.WalletTransactionDto
import com.example.onetappos.data.model.WithdrawalDto

// --- State ---

sealed interface WalletUiState {
    data object Loading : WalletUiState
    data class Error(val message: String) : WalletUiState
    /**
     * dialog is null when no withdrawal dialog is open.
     */
    data class Content(
        val currency: String,
        val balance: Money,
        val transactions: List<WalletTransactionDto>,
        val withdrawals: List<WithdrawalDto>,
        val dialog: WithdrawDialogState? = null,
    ) : WalletUiState
}
