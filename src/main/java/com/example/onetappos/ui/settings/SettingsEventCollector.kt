package com.example.onetappos.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Shows a snackbar for each settings event: a confirmation on save, the error message on failure. */
internal class SettingsEventCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<SettingsEvent> {

    override suspend fun emit(value: SettingsEvent) {
        val message = when (value) {
            is SettingsEvent.Saved -> "Settings saved"
            is SettingsEvent.SaveFailed -> value.message
        }
        // showSnackbar suspends until the snackbar is dismissed, so launching it in scope lets
        // emit return at once instead of holding later events back.
        scope.launch { snackbarHostState.showSnackbar(message) }
    }
}
