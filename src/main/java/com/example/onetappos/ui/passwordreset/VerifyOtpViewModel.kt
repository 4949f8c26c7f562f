/*
 * Runs the code-entry step of a password reset for one email, fixed when the view model is built.
 * Typed input goes through onOtpChange. submit trims and checks the code, sets isSubmitting, then
 * asks the repository in viewModelScope to verify the email and code together. Success stores the
 * returned string as passwordUpdateToken, which onNavigationHandled later clears. Failure stores
 * the message that toUserMessage gives.
 */
package com.example.onetappos.ui.passwordreset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.example.onetappos.data.AuthRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage

import com.example.onetappos.data.ApiResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * email is kept outside the UI state and never changes for an instance; it is supplied only
 * through factory.
 */
class VerifyOtpViewModel(
    private val email: String,
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _state = MutableStateFlow(VerifyOtpUiState())
    val state: StateFlow<VerifyOtpUiState> = _state

    fun onOtpChange(otp: String) {
        _state.update { it.copy(otp = otp, errorMessage = null) }
    }

    fun submit() {
        // " 123456 " becomes "123456" before the blank check and the repository call.
        val otp = _state.value.otp.trim()
        if (otp.isBlank()) {
            _state.update { it.copy(errorMessage = "Enter the code we sent you") }
            return
        }
        _state.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // On Success, result.data becomes the token. On Error the typed code stays in place so
            // the user can correct it and submit again.
            when (val result = authRepository.verifyPasswordRecoveryOtp(email, otp)) {
                is ApiResult.Success ->
                    _state.update { it.copy(isSubmitting = false, passwordUpdateToken = result.data) }
                is ApiResult.Error ->
                    _state.update { it.copy(isSubmitting = false, errorMessage = result.error.toUserMessage()) }
            }
        }
    }

    /** Called once the screen has moved on, so coming back does not move on again. */
    fun onNavigationHandled() {
        _state.update { it.copy(passwordUpdateToken = null) }
    }

    companion object {
        /**
         * Each call builds a new factory that holds the given email, so this screen verifies
         * against whatever email the caller passes.
         */
        fun factory(email: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                VerifyOtpViewModel(email, container().authRepository)
            }
        }
    }
}
