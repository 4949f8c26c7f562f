/*
 * Shows a modal dialog for choosing an expense category, driven entirely by the state that
 * ExpenseCategoryPickerViewModel exposes. The state is collected into Compose, and one of three
 * bodies is drawn: a spinner, an error text, or the category list with an add row. Typing and
 * adding go back to the view model as calls, and the new state comes back through the same flow.
 * Picking a category is passed to ExpenseCategoryItem, which forwards it to onSelected. The Cancel
 * row sits outside the state switch, so the dialog can be closed in every state.
 */
package com.example.onetappos.ui.expenses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.ExpenseCategoryDto

/**
 * Dialog listing existing expense categories with the ability to add a new one on-the-fly.
 */
@Composable
fun ExpenseCategoryPickerDialog(
    onDismiss: () -> Unit,
    onSelected: (ExpenseCategoryDto) -> Unit,
    viewModel: ExpenseCategoryPickerViewModel = viewModel(factory = ExpenseCategoryPickerViewModel.factory())
) {
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // dialog.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Expense Categories", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))

                // Binding the delegated state to a local val lets each branch smart-cast it and
                // read that variant's fields.
                when (val s = state) {
                    is ExpenseCategoryPickerState.Loading -> {
                        CircularProgressIndicator()
                    }
                    is ExpenseCategoryPickerState.Error -> {
                        Text(s.message, color = MaterialTheme.colorScheme.error)
                    }
                    is ExpenseCategoryPickerState.Content -> {
                        val categories = s.categories
                        // The 260dp cap keeps the dialog from growing with the category count;
                        // longer lists scroll inside this box.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 260.dp)
                        ) {
                            // Keying by id keeps each row's identity stable when a category is
                            // added; Compose throws if two items share an id.
                            items(categories, key = { it.id }) { cat ->
                                ExpenseCategoryItem(cat = cat, onSelected = { onSelected(it) }, state = s, viewModel = viewModel)
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The field is controlled: its text is s.newName, so typing shows up
                            // only after onNewNameChange produces new state.
                            OutlinedTextField(
                                value = s.newName,
                                onValueChange = { viewModel.onNewNameChange(it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("New category") },
                                singleLine = true
                            )
                            // The button is disabled while isSubmitting is true, which blocks a
                            // second add before the first one resolves.
                            IconButton(
                                onClick = { viewModel.addCategory() },
                                enabled = !s.isSubmitting
                            ) {
                                Text("+")
                            }
                        }
                        // This error sits below the add row, so the list stays visible, unlike the
                        // Error variant, which replaces the whole body.
                        if (s.errorMessage != null) {
                            Text(s.errorMessage, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel uses the same callback as a dismiss request on the dialog itself.
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                }
            }
        }
    }
}
