/*
 * Lists staff members from StaffViewModel and lets the user add, open or delete them. StaffRoute
 * does the wiring: it collects state and one-shot StaffEvent values, remembers which member awaits
 * delete confirmation, and hands plain callbacks to StaffScreen, which only draws whichever of
 * Loading, Error or Content the state holds. Opening a member sends it to navigation as JSON built
 * with the UserDto serializer. A delete runs only after the dialog's Delete button passes that
 * member's id to deleteStaff.
 */
package com.example.onetappos.ui.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.model.displayName
import com.example.onetappos.data.model.roleFromApiValue
import com.example.onetappos.ui.common.AppCard
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.fabListContentPadding
import com.example.onetappos.ui.common.pluralize
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@Composable
fun StaffRoute(
    onBack: () -> Unit,
    onAddStaff: () -> Unit,
    onOpenStaff: (existingStaffJson: String) -> Unit,
    viewModel: StaffViewModel = viewModel(factory = StaffViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered here and passed down, so the Scaffold's snackbar host and the event collector
    // below share one SnackbarHostState.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Null means no dialog. Plain remember drops a pending confirmation when the route leaves
    // composition or the activity is recreated.
    var toDelete by remember { mutableStateOf<UserDto?>(null) }
    // The form only pops back, so coming back from it reloads the list to show a saved change.
    var openedForm by rememberSaveable { mutableStateOf(false) }
    // Runs each time the route enters composition. On the first visit openedForm is still false,
    // so nothing extra loads; it is never reset, so every later return calls retry.
    LaunchedEffect(Unit) { if (openedForm) viewModel.retry() }

    // Each snackbar gets its own coroutine, so a showing one does not hold back later events.
    LaunchedEffect(viewModel) {
        // The when covers both cases of the sealed StaffEvent, so a new event type needs a message
        // mapping here before this compiles.
        viewModel.events.collect { event ->
            val message = when (event) {
                StaffEvent.DeleteSucceeded -> "Staff member deleted"
                is StaffEvent.DeleteFailed -> event.message
            }
            // showSnackbar waits behind any snackbar already showing, so several events in a row
            // are shown one after another.
            scope.launch { snackbarHostState.showSnackbar(message) }
        }
    }

    // Add and open both set openedForm before navigating, which is what arms the reload on return.
    // onDelete only records the member, so the dialog can ask first.
    StaffScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onRetry = viewModel::retry,
        onAdd = { openedForm = true; onAddStaff() },
        onOpen = { openedForm = true; onOpenStaff(Json.encodeToString(UserDto.serializer(), it)) },
        onDelete = { toDelete = it },
    )

    // Every button and an outside tap clear toDelete first, so the dialog closes at once. Delete
    // then passes the captured user's id, and progress shows on that row through deletingId.
    toDelete?.let { user ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                Button(onClick = { toDelete = null; viewModel.deleteStaff(user.id) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
            title = { Text("Delete staff member?") },
            text = { Text("${user.displayName} will be removed.") },
        )
    }
}

/**
 * Holds no state of its own and reports every action through the callbacks. The add button stays
 * present in the Loading and Error states as well as in Content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffScreen(
    state: StaffUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onAdd: () -> Unit,
    onOpen: (UserDto) -> Unit,
    onDelete: (UserDto) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Staff") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd) { Icon(Icons.Default.Add, contentDescription = "Add staff member") }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        when (state) {
            is StaffUiState.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                // Loading fills the body with a centred spinner, while the top bar and add button
                // stay usable.
                CircularProgressIndicator()
            }
            is StaffUiState.Error -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Shows the view model's message. Retry goes through onRetry, which the route
                    // maps to viewModel.retry.
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
            }
            is StaffUiState.Content -> Column(Modifier.fillMaxSize().padding(inner)) {
                // A rolling 30 days, not the calendar month.
                Text(
                    "${pluralize(state.staff.size, "staff member")} · ${state.newStaffCount} new in the last 30 days",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                LazyColumn(Modifier.fillMaxSize(), contentPadding = fabListContentPadding) {
                    // Rows are keyed by user id, so a row keeps its place when the list reloads or
                    // a member is removed. Only the row whose id equals deletingId shows a
                    // spinner.
                    items(state.staff, key = { it.id }) { user ->
                        StaffRow(user, isDeleting = state.deletingId == user.id, onClick = { onOpen(user) }, onDelete = { onDelete(user) })
                    }
                }
            }
        }
    }
}

/**
 * One card per member with the name, then a role line and a contact line only when present.
 * Tapping the card opens the member, and the trailing button asks to delete.
 */
@Composable
private fun StaffRow(user: UserDto, isDeleting: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    AppCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), onClick = onClick) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user.displayName, style = MaterialTheme.typography.titleMedium)
                // The raw role string goes through roleFromApiValue. A null role, or one that maps
                // to null, shows no role line.
                user.role?.let(::roleFromApiValue)?.let { Text(it.displayName, style = MaterialTheme.typography.bodyMedium) }
                // listOfNotNull drops missing contacts, so a member with only a phone shows just
                // the phone, with no stray separator. With neither contact, the line is omitted.
                val contacts = listOfNotNull(user.email, user.phone)
                if (contacts.isNotEmpty()) {
                    Text(contacts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // While this member's delete runs, the spinner takes the delete button's place, so the
            // same row cannot be deleted twice.
            if (isDeleting) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
            } else {
                DeleteIconButton(onClick = onDelete, contentDescription = "Delete ${user.displayName}")
            }
        }
    }
}
