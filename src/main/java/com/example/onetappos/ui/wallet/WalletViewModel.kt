/*
 * Drives the wallet screen by loading the balance, transactions and withdrawals into one
 * StateFlow, and runs the withdrawal flow from the amount form to OTP confirmation. Most changes
 * go through updateContent, which acts only while the state is Content, and updateDialog, which
 * acts only while the open dialog is of the expected step. Results that arrive after the user has
 * dismissed the dialog or moved to another step are therefore dropped. A withdrawal goes through
 * submitWithdrawalRequest and then submitOtpConfirm, with resendOtp and cancelWithdrawal as side
 * paths. Each launches a repository call in viewModelScope and writes the outcome back into the
 * dialog state.
 */
package com.example.onetappos.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.WalletRepository
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.WithdrawalStatus
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Smallest amount that can be withdrawn.
val MIN_WITHDRAWAL: Money = Money(5_000L)

class WalletViewModel(
    private val walletRepository: WalletRepository,
    private val sessionRepository: SessionRepository
) : ViewModel() {

    // Starts as Loading, and load() resets it to Loading on every run, so a retry shows loading
    // again.
    private val _state = MutableStateFlow<WalletUiState>(WalletUiState.Loading)
    val state: StateFlow<WalletUiState> = _state

    init {
        // Fetching begins as soon as the ViewModel is created.
        viewModelScope.launch { load() }
    }

    fun retry() { viewModelScope.launch { load() } }

    // The three repository calls run one after another. Only the wallet call decides the outcome:
    // if it fails, the screen becomes Error, while a failed transactions or withdrawals call just
    // gives an empty list. dialog keeps its default of null, so a reload closes any open dialog.
    private suspend fun load() {
        _state.value = WalletUiState.Loading
        // With no session, or no currency on it, amounts are formatted with a fixed default
        // currency code.
        val currency = sessionRepository.currentOrNull()?.currency ?: "UGX"
        val walletResult = walletRepository.getWallet()
        val txResult = walletRepository.getTransactions()
        val wdResult = walletRepository.getWithdrawals()

        val wallet = (walletResult as? ApiResult.Success)?.data
        if (wallet == null) {
            _state.value = WalletUiState.Error((walletResult as ApiResult.Error).error.toUserMessage())
            return
        }
        _state.value = WalletUiState.Content(
            currency = currency,
            balance = wallet.balance,
            transactions = (txResult as? ApiResult.Success)?.data ?: emptyList(),
            withdrawals = (wdResult as? ApiResult.Success)?.data ?: emptyList(),
        )
    }

    // Applies transform only when the state is Content; during Loading or Error the call does
    // nothing.
    private fun updateContent(transform: (WalletUiState.Content) -> WalletUiState.Content) {
        val current = _state.value
        if (current is WalletUiState.Content) _state.value = transform(current)
    }

    // --- Withdrawal dialog ---

    fun openWithdrawDialog() = updateContent { it.copy(dialog = WithdrawDialogState.Form()) }
    fun dismissDialog() = updateContent { it.copy(dialog = null) }

    fun onAmountChange(text: String) = updateDialog<WithdrawDialogState.Form> {
        it.copy(amountText = text, errorMessage = null)
    }

    fun onPhoneChange(text: String) = updateDialog<WithdrawDialogState.Form> {
        it.copy(phoneText = text, errorMessage = null)
    }

    // The checks run in a fixed order and stop at the first failure: the amount parses and is
    // above zero, it is not below MIN_WITHDRAWAL, and the phone is not blank. For example, "0" or
    // "abc" gives the valid-amount message before the phone is ever looked at.
    fun submitWithdrawalRequest() {
        val current = _state.value as? WalletUiState.Content ?: return
        val form = current.dialog as? WithdrawDialogState.Form ?: return

        val amount = form.amountText.toLongOrNull()
        if (amount == null || amount <= 0L) {
            updateDialog<WithdrawDialogState.Form> { it.copy(errorMessage = "Enter a valid amount") }
            return
        }
        if (Money(amount) < MIN_WITHDRAWAL) {
            updateDialog<WithdrawDialogState.Form> {
                it.copy(errorMessage = "Minimum withdrawal is ${MIN_WITHDRAWAL.format(current.currency)}")
            }
            return
        }
        if (form.phoneText.isBlank()) {
            updateDialog<WithdrawDialogState.Form> { it.copy(errorMessage = "Enter a phone number") }
            return
        }

        // isSubmitting marks the request as in flight. Amount and form were captured above, so
        // edits made during the call don't change what is sent.
        updateDialog<WithdrawDialogState.Form> { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = walletRepository.requestWithdrawal(Money(amount), form.phoneText.trim())) {
                is ApiResult.Success -> {
                    // On success the dialog moves to the OTP step holding the returned withdrawal,
                    // whose id the confirm, resend and cancel calls use. The list is then
                    // refreshed to include it.
                    updateContent { it.copy(dialog = WithdrawDialogState.Otp(result.data)) }
                    refreshWithdrawals()
                }
                is ApiResult.Error -> updateDialog<WithdrawDialogState.Form> {
                    // If the dialog was dismissed in the meantime, updateDialog finds no Form and
                    // the error is dropped.
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun onOtpChange(text: String) = updateDialog<WithdrawDialogState.Otp> {
        it.copy(otpText = text, errorMessage = null)
    }

    fun submitOtpConfirm() {
        val current = _state.value as? WalletUiState.Content ?: return
        val otpState = current.dialog as? WithdrawDialogState.Otp ?: return

        // Text that is not a whole number fitting in an Int, such as "12a" or an empty field, is
        // rejected without calling the server.
        val otpCode = otpState.otpText.toIntOrNull()
        if (otpCode == null) {
            updateDialog<WithdrawDialogState.Otp> { it.copy(errorMessage = "Enter the code you received") }
            return
        }

        updateDialog<WithdrawDialogState.Otp> { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = walletRepository.confirmWithdrawal(otpState.withdrawal.id, otpCode)) {
                is ApiResult.Success -> {
                    // The refresh runs before the dialog changes, so isSubmitting stays true until
                    // all three fetches finish.
                    refreshWalletAndWithdrawals()
                    // Only COMPLETED closes the dialog. Any other status keeps the OTP step open
                    // with the updated withdrawal and clears the submitting flag.
                    if (result.data.status == WithdrawalStatus.COMPLETED) {
                        updateContent { it.copy(dialog = null) }
                    } else {
                        updateDialog<WithdrawDialogState.Otp> {
                            it.copy(withdrawal = result.data, isSubmitting = false)
                        }
                    }
                }
                is ApiResult.Error -> updateDialog<WithdrawDialogState.Otp> {
                    it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun resendOtp() {
        val current = _state.value as? WalletUiState.Content ?: return
        val otpState = current.dialog as? WithdrawDialogState.Otp ?: return
        // Both messages are cleared first, so only the outcome of this resend is shown.
        updateDialog<WithdrawDialogState.Otp> { it.copy(isResending = true, errorMessage = null, infoMessage = null) }
        viewModelScope.launch {
            when (val result = walletRepository.resendOtp(otpState.withdrawal.id)) {
                is ApiResult.Success -> updateDialog<WithdrawDialogState.Otp> {
                    it.copy(isResending = false, infoMessage = "A new code was sent")
                }
                is ApiResult.Error -> updateDialog<WithdrawDialogState.Otp> {
                    it.copy(isResending = false, errorMessage = result.error.toUserMessage())
                }
            }
        }
    }

    fun cancelWithdrawal() {
        val current = _state.value as? WalletUiState.Content ?: return
        val otpState = current.dialog as? WithdrawDialogState.Otp ?: return
        viewModelScope.launch {
            // The result of this call is not inspected; the dialog closes and the list refreshes
            // either way.
            walletRepository.cancelWithdrawal(otpState.withdrawal.id)
            updateContent { it.copy(dialog = null) }
            refreshWithdrawals()
        }
    }

    // --- Refreshes ---

    private suspend fun refreshWithdrawals() {
        // A failed fetch leaves the current list unchanged.
        val result = walletRepository.getWithdrawals()
        if (result is ApiResult.Success) {
            updateContent { it.copy(withdrawals = result.data) }
        }
    }

    // Each value falls back to what Content already holds when its own call fails. A partial
    // failure therefore still updates the others.
    private suspend fun refreshWalletAndWithdrawals() {
        val walletResult = walletRepository.getWallet()
        val wdResult = walletRepository.getWithdrawals()
        val txResult = walletRepository.getTransactions()
        updateContent { c ->
            c.copy(
                balance = (walletResult as? ApiResult.Success)?.data?.balance ?: c.balance,
                withdrawals = (wdResult as? ApiResult.Success)?.data ?: c.withdrawals,
                transactions = (txResult as? ApiResult.Success)?.data ?: c.transactions,
            )
        }
    }

    // Narrows the open dialog to T with a reified type check. If no dialog is open or it is the
    // other step, content is returned unchanged, so a late Form result cannot overwrite an Otp
    // dialog. transform must be crossinline because it is called inside the lambda passed to
    // updateContent.
    private inline fun <reified T : WithdrawDialogState> updateDialog(crossinline transform: (T) -> WithdrawDialogState) {
        updateContent { content ->
            val dialog = content.dialog as? T ?: return@updateContent content
            content.copy(dialog = transform(dialog))
        }
    }

    companion object {
        /**
         * Builds the ViewModel with repositories taken from container(), for use with
         * ViewModelProvider.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = container()
                WalletViewModel(
                    walletRepository = container.walletRepository,
                    sessionRepository = container.sessionRepository,
                )
            }
        }
    }
}
