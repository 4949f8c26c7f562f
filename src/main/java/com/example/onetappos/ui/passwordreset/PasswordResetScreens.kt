package com.example.onetappos.ui.passwordreset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun RequestResetRoute(
    onBack: () -> Unit,
    onSent: (email: String) -> Unit,
    viewModel: RequestResetViewModel = viewModel(factory = RequestResetViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(state.sentTo) {
        state.sentTo?.let {
            viewModel.onNavigationHandled()
            onSent(it)
        }
    }
    ResetScaffold("Reset password", onBack) {
        Text("Enter your email and we'll send you a code.")
        OutlinedTextField(
            value = state.email,
            onValueChange = viewModel::onEmailChange,
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SubmitButton("Send code", state.isSubmitting, viewModel::submit)
    }
}

@Composable
fun VerifyOtpRoute(
    email: String,
    onBack: () -> Unit,
    onVerified: (email: String, token: String) -> Unit,
    viewModel: VerifyOtpViewModel = viewModel(factory = VerifyOtpViewModel.factory(email)),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(state.passwordUpdateToken) {
        state.passwordUpdateToken?.let {
            viewModel.onNavigationHandled()
            onVerified(email, it)
        }
    }
    ResetScaffold("Enter code", onBack) {
        Text("We sent a code to $email.")
        OutlinedTextField(
            value = state.otp,
            onValueChange = viewModel::onOtpChange,
            label = { Text("Code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SubmitButton("Verify", state.isSubmitting, viewModel::submit)
    }
}

@Composable
fun NewPasswordRoute(
    email: String,
    passwordUpdateToken: String,
    onPasswordSet: () -> Unit,
    viewModel: NewPasswordViewModel = viewModel(factory = NewPasswordViewModel.factory(email, passwordUpdateToken)),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(state.succeeded) { if (state.succeeded) onPasswordSet() }
    ResetScaffold("Set a new password", onBack = null) {
        Text("Choose a new password for $email.")
        OutlinedTextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            label = { Text("New password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.confirmPassword,
            onValueChange = viewModel::onConfirmPasswordChange,
            label = { Text("Confirm password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SubmitButton("Save password", state.isSubmitting, viewModel::submit)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResetScaffold(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A full-width button that shows a spinner and takes no taps while [busy]. */
@Composable
internal fun SubmitButton(label: String, busy: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(label)
    }
}
