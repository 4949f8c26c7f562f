/*
 * Shows a modal dialog driven by UnitPickerViewModel's state, rendering a spinner, an error
 * message or the content view depending on which state is current. The content view lists existing
 * units with per-row delete and select actions, and has an inline form whose field edits and add
 * tap are forwarded to the view model. The composable holds no state of its own: every value shown
 * comes from the collected state, and every user action is a view model call or one of the two
 * caller callbacks. Picking a unit only reports it through onSelected, so closing the dialog is
 * left to the caller.
 */
package com.example.onetappos.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.UnitMeasureDto
import com.example.onetappos.ui.common.DeleteIconButton

/** Dialog to list/create units of measure and select one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitPickerDialog(
    onDismiss: () -> Unit,
    onSelected: (UnitMeasureDto) -> Unit,
    viewModel: UnitPickerViewModel = viewModel(factory = UnitPickerViewModel.factory()),
) {
    // The state is collected only while the lifecycle is at least STARTED, and the delegate
    // recomposes the dialog on each new value.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Back press or a tap outside the dialog calls onDismiss, the same callback as the Close
    // button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Units of measure", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))

                // Binding state to a local lets the is-checks smart-cast it, which the delegated
                // property alone does not allow.
                when (val current = state) {
                    UnitPickerState.Loading -> CircularProgressIndicator()
                    is UnitPickerState.Error -> Text(current.message, color = MaterialTheme.colorScheme.error)
                    is UnitPickerState.Content -> {
                        // The height cap makes a long list scroll inside the dialog instead of
                        // pushing the form and Close button out of view.
                        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                            // Keying rows by id keeps each row's identity when units are added or
                            // deleted; ids must be unique, as LazyColumn rejects duplicate keys.
                            items(current.units, key = { it.id }) { unit ->
                                ListItem(
                                    headlineContent = { Text(unit.name) },
                                    supportingContent = { Text("Value: ${unit.value}") },
                                    trailingContent = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // Disabled while this unit's delete is in flight.
                                            DeleteIconButton(
                                                onClick = { viewModel.deleteUnit(unit.id) },
                                                contentDescription = "Delete ${unit.name}",
                                                enabled = current.deletingId != unit.id,
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            // Only hands the unit to the caller; the dialog stays
                                            // open until the caller removes it.
                                            Button(onClick = { onSelected(unit) }) { Text("Select") }
                                        }
                                    },
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The field is controlled: typed text shows only once onNewNameChange
                            // leads to a new newName in state. Weight gives this field whatever
                            // width is left after the 90dp value field, spacer and add button.
                            OutlinedTextField(
                                value = current.newName,
                                onValueChange = viewModel::onNewNameChange,
                                label = { Text("New unit name") },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                            Spacer(Modifier.width(8.dp))
                            // KeyboardType.Number only picks the on-screen keyboard, so newValue
                            // still holds raw text.
                            OutlinedTextField(
                                value = current.newValue,
                                onValueChange = viewModel::onNewValueChange,
                                label = { Text("Value") },
                                modifier = Modifier.width(90.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                            )
                            // While isSubmitting is true, further taps cannot call addUnit again.
                            IconButton(onClick = viewModel::addUnit, enabled = !current.isSubmitting) {
                                Icon(Icons.Default.Add, contentDescription = "Add unit")
                            }
                        }
                        // This inline error appears under the form inside the content view, so the
                        // list stays visible, unlike the Error state, which replaces everything.
                        current.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Sits outside the when, so Close is offered in the loading and error states too.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
            }
        }
    }
}
