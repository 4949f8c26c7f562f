/*
 * Shows a modal category picker whose body follows the view model's state: a spinner while
 * loading, an error text on failure, or a scrollable list with an add row. User actions are sent
 * back to the view model as calls (onNewNameChange, addCategory, deleteCategory), while picking a
 * row or closing goes to the caller through onSelected and onDismiss. The view model holds the
 * typed name, the id being deleted and whether an add is in flight; the dialog only reflects them
 * and keeps no state of its own.
 */
package com.example.onetappos.ui.products

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.ui.common.DeleteIconButton

/**
 * Dialog that lists the categories to pick from and lets the user create a
 * new one through an inline name field and add button.
 */
@Composable
fun CategoryPickerDialog(
    onDismiss: () -> Unit,
    onSelected: (CategoryDto) -> Unit,
    viewModel: CategoryPickerViewModel = viewModel(factory = CategoryPickerViewModel.factory()),
) {
    // Each new state emitted by the view model triggers a recomposition, and collection pauses
    // while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Back presses and outside taps call the same onDismiss as the Close button. The Dialog stays
    // up until the caller stops composing it, and selecting a row does not close it here either.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Categories", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))

                // Binding the delegated state to a local val lets each branch smart-cast it and
                // read that variant's fields.
                when (val current = state) {
                    is CategoryPickerState.Loading -> CircularProgressIndicator()

                    is CategoryPickerState.Error ->
                        Text(current.message, color = MaterialTheme.colorScheme.error)

                    is CategoryPickerState.Content -> {
                        // Capping the height at 260dp makes a long list scroll inside the dialog
                        // instead of pushing the add row and Close button off screen.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 260.dp),
                        ) {
                            // Keying rows by id keeps each row's identity when a category is
                            // removed, so the others do not shift state. Duplicate ids would make
                            // the LazyColumn throw.
                            items(
                                current.categories,
                                key = { it.id },
                            ) { category ->
                                CategoryItem(
                                    category = category,
                                    onClick = { onSelected(category) },
                                    onDelete = { viewModel.deleteCategory(category.id) },
                                    isDeleting = current.deletingId == category.id,
                                )
                            }
                        }
                        // This Spacer and the add row sit outside the LazyColumn, so they stay in
                        // place however the list scrolls.
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The field only shows what the view model holds in newName, so every
                            // keystroke goes through onNewNameChange.
                            OutlinedTextField(
                                value = current.newName,
                                onValueChange = viewModel::onNewNameChange,
                                modifier = Modifier.weight(1f),
                                label = { Text("New category") },
                                singleLine = true,
                            )
                            // Disabling the button while isSubmitting blocks a second add from
                            // repeated taps, but the text field stays editable.
                            IconButton(
                                onClick = viewModel::addCategory,
                                enabled = !current.isSubmitting,
                            ) { Icon(Icons.Filled.Add, contentDescription = "Add") }
                        }
                        // This errorMessage belongs to the Content state, so a failed add or
                        // delete can show its message under the add row while the list stays
                        // visible.
                        if (current.errorMessage != null) {
                            Text(current.errorMessage, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                // The Close row is outside the when, so it shows in the Loading and Error states
                // too, where there is no list.
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = onDismiss,
                    ) { Text("Close") }
                }
            }
        }
    }
}

/** One category row: tapping it picks the category, the bin deletes it. */
@Composable
private fun CategoryItem(
    category: CategoryDto,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    isDeleting: Boolean,
) {
    // Only the bin is disabled while this row is being deleted, and the row itself stays
    // clickable.
    ListItem(
        headlineContent = { Text(category.name) },
        modifier = Modifier.clickable(onClick = onClick),
        trailingContent = {
            DeleteIconButton(onClick = onDelete, contentDescription = "Delete ${category.name}", enabled = !isDeleting)
        },
    )
}
