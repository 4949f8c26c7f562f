/*
 * Shows the add-or-edit form for one staff member and passes every edit to StaffFormViewModel,
 * which owns all form state. The route builds that view model from the optional member JSON, draws
 * the name, contact and role inputs from its state, and leaves through onSaved only when the view
 * model emits Saved. While a save is running, every text field, every role chip and the Save
 * button are disabled, so nothing can change the state under a request in flight.
 */
package com.example.onetappos.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.assignableStaffRoles
import com.example.onetappos.data.model.displayName

/**
 * existingStaffJson goes unchanged to the view model factory. The title reads isEditing from the
 * state rather than checking this argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffFormRoute(
    existingStaffJson: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: StaffFormViewModel = viewModel(factory = StaffFormViewModel.factory(existingStaffJson)),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection starts once per instance and is not restarted on
        // recomposition. Any event other than Saved is ignored here.
        viewModel.events.collect { if (it == StaffFormEvent.Saved) onSaved() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (state.isEditing) "Edit staff member" else "New staff member") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each entry pairs a label, the current value and its change handler with the keyboard
            // to show. The destructuring splits the Pair, and field.first, second and third read
            // the Triple, so adding a text field means adding one entry here.
            listOf(
                Triple("First name", state.firstName, viewModel::onFirstNameChange) to KeyboardType.Text,
                Triple("Last name", state.lastName, viewModel::onLastNameChange) to KeyboardType.Text,
                Triple("Email", state.email, viewModel::onEmailChange) to KeyboardType.Email,
                Triple("Phone", state.phone, viewModel::onPhoneChange) to KeyboardType.Phone,
            ).forEach { (field, keyboard) ->
                OutlinedTextField(
                    value = field.second,
                    onValueChange = field.third,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSaving,
                    label = { Text(field.first) },
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                    singleLine = true,
                )
            }
            Text("Role", style = MaterialTheme.typography.labelLarge)
            // An owner keeps the role; it is shown but never offered.
            if (state.role == Role.OWNER) {
                Text(Role.OWNER.displayName, style = MaterialTheme.typography.bodyLarge)
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip shows as selected by comparing against state.role, so the chips
                    // always follow whatever the view model stores after onRoleChange.
                    assignableStaffRoles.forEach { role ->
                        FilterChip(
                            selected = state.role == role,
                            onClick = { viewModel.onRoleChange(role) },
                            label = { Text(role.displayName) },
                            enabled = !state.isSaving,
                        )
                    }
                }
            }
            // A null errorMessage draws nothing. A non-null one appears just above Save, in the
            // error colour.
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The disabled state while isSaving is what keeps a second tap from starting another
            // submit.
            Button(onClick = viewModel::submit, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) {
                if (state.isSaving) {
                    // The 20dp spinner takes the label's place inside the button and uses
                    // onPrimary so it stands out against the button fill.
                    CircularProgressIndicator(Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text("Save")
                }
            }
        }
    }
}
