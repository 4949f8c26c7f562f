/*
 * Shows a modal dialog where the user can pick a vendor, delete one, or add a new one. The
 * composable reads a state flow from VendorPickerViewModel and draws one of three branches: a
 * spinner, a full error message, or the vendor list with the add form. Choosing a vendor goes to
 * onSelected. Typing, deleting and adding go to the view model, which holds all the state, so this
 * function keeps none of its own. Both the system dismiss request and the Cancel button call
 * onDismiss.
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
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.ui.common.DeleteIconButton

/**
 * The default viewModel() is scoped to the nearest ViewModelStoreOwner, so reopening the dialog
 * under the same owner reuses the same instance and its current state.
 */
@Composable
fun VendorPickerDialog(
    onDismiss: () -> Unit,
    onSelected: (UserDto) -> Unit,
    viewModel: VendorPickerViewModel = viewModel(factory = VendorPickerViewModel.factory()),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes the
    // body below.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Vendors", style = MaterialTheme.typography.titleLarge)
                Spacer(modifier = Modifier.height(12.dp))

                // Binding the state to a local val lets the branches smart-cast it; the delegated
                // property itself cannot be smart-cast.
                when (val current = state) {
                    is VendorPickerState.Loading -> {
                        CircularProgressIndicator()
                    }

                    is VendorPickerState.Error -> {
                        Text(
                            text = current.message,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    is VendorPickerState.Content -> {
                        // The height cap keeps the form and the Cancel row on screen however many
                        // vendors there are. Longer lists scroll inside this 220dp box.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp),
                        ) {
                            // Keying by id keeps each row's identity stable when vendors are added
                            // or removed. Ids must be unique, because LazyColumn rejects duplicate
                            // keys.
                            items(
                                current.vendors,
                                key = { it.id },
                            ) { vendor ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Selecting only reports the vendor. The dialog stays open
                                    // unless the caller closes it in onSelected.
                                    TextButton(
                                        onClick = { onSelected(vendor) },
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text(vendor.displayName)
                                    }
                                    // Only the row whose id equals deletingId is disabled. For
                                    // example, with deletingId 5, vendor 5's button turns off
                                    // while every other row can still be deleted.
                                    DeleteIconButton(
                                        onClick = { viewModel.deleteVendor(vendor.id) },
                                        contentDescription = "Delete ${vendor.displayName}",
                                        enabled = current.deletingId != vendor.id,
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // This field and the two below are controlled: each keystroke goes to the
                        // view model and the shown text comes back through state.
                        OutlinedTextField(
                            value = current.newName,
                            onValueChange = viewModel::onNewNameChange,
                            label = { Text("Vendor Name *") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        OutlinedTextField(
                            value = current.newEmail,
                            onValueChange = viewModel::onNewEmailChange,
                            label = { Text("Vendor Email *") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = current.newPhone,
                                onValueChange = viewModel::onNewPhoneChange,
                                label = { Text("Vendor Phone *") },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            // The button is disabled while isSubmitting is true, which blocks
                            // repeat taps during a pending add. This composable does not check the
                            // starred fields; it only calls addVendor.
                            IconButton(
                                onClick = viewModel::addVendor,
                                enabled = !current.isSubmitting,
                            ) {
                                Text("+")
                            }
                        }

                        // This form-level message appears under the form inside the Content
                        // branch. The Error state, by contrast, replaces the whole list.
                        if (current.errorMessage != null) {
                            Text(
                                text = current.errorMessage,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }

                // The Cancel row sits outside the when, so it shows in the loading, error and
                // content states alike.
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                }
            }
        }
    }
}
