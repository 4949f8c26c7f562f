/*
 * Shows the create or edit form for a stock location as an AlertDialog whose fields all read from
 * and write to StockLocationFormViewModel. The view model owns the name, type, chosen agent, the
 * users to pick from and the saving flag, while the dialog only tracks whether the agent menu is
 * open. Save calls submit, and the dialog reports success upward only when the view model emits
 * Saved, leaving the closing to the caller.
 */
package com.example.onetappos.ui.stocklocations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID

/**
 * Creates a stock location, or edits the one given as JSON in [existing]. The view model is keyed
 * per opening, so each opening starts a fresh form.
 */
@Composable
fun StockLocationFormDialog(
    existing: String?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The UUID is remembered for as long as the dialog stays in composition. Recomposition
    // therefore keeps the same view model, while a dialog shown again gets a new key and a new
    // one.
    val key = remember { UUID.randomUUID().toString() }
    val viewModel: StockLocationFormViewModel = viewModel(key = key, factory = StockLocationFormViewModel.factory(existing))
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Only the agent menu's open flag lives here; every form value lives in the view model.
    var showAgents by remember { mutableStateOf(false) }

    LaunchedEffect(viewModel) {
        // Only Saved triggers onSaved. Hiding the dialog is up to the caller.
        viewModel.events.collect { if (it == StockLocationFormEvent.Saved) onSaved() }
    }

    // Cancel and an outside tap both call onDismiss at any time, since only Save is disabled
    // during a save.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = viewModel::submit, enabled = !state.isSaving) {
                // During a save the spinner replaces the Save label, in onPrimary so it shows on
                // the button fill.
                if (state.isSaving) {
                    CircularProgressIndicator(Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text("Save")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (state.isEditing) "Edit stock location" else "New stock location") },
        text = {
            Column {
                // The name field locks while saving. The type chips and the agent menu below do
                // not.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = viewModel::onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving,
                    label = { Text("Name") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Types go to the view model as the raw strings STORE and AGENT, and a chip is
                    // selected only when state.type equals its string exactly.
                    listOf("STORE" to "Store", "AGENT" to "Agent").forEach { (type, label) ->
                        FilterChip(
                            selected = state.type == type,
                            onClick = { viewModel.onTypeChange(type) },
                            label = { Text(label) },
                        )
                    }
                }
                // Only agent locations carry an agent; the view model drops it for a store.
                if (state.type == "AGENT") {
                    Spacer(Modifier.height(8.dp))
                    // The Box anchors the dropdown to the button, so the menu opens over it.
                    Box {
                        OutlinedButton(onClick = { showAgents = true }, modifier = Modifier.fillMaxWidth()) {
                            // The button names the chosen agent, or shows none while selectedAgent
                            // is null.
                            Text("Agent: " + (state.selectedAgent?.displayName ?: "none"))
                        }
                        DropdownMenu(expanded = showAgents, onDismissRequest = { showAgents = false }) {
                            // The first entry clears the agent by passing null. Every choice also
                            // closes the menu.
                            DropdownMenuItem(text = { Text("No agent") }, onClick = { viewModel.onAgentSelected(null); showAgents = false })
                            // The choices come from state.users, so an empty list leaves only No
                            // agent.
                            state.users.forEach { user ->
                                DropdownMenuItem(
                                    text = { Text(user.displayName) },
                                    onClick = { viewModel.onAgentSelected(user); showAgents = false },
                                )
                            }
                        }
                    }
                }
                // Shown under the fields only while the view model holds a message.
                state.errorMessage?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
