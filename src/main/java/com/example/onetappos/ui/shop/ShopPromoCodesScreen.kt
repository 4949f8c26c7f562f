/*
 * Draws the shop's promo-code tab from a view-model state that is Loading, Error or Content, and
 * sends every user action back to view-model methods through callbacks. The public tab collects
 * the state flow with lifecycle awareness and hands it, with the bound method references, to a
 * stateless content composable. In Content, tapping a card opens the edit form for that code, its
 * delete button passes the code's id upward, and a floating button opens a create form. The form
 * dialog is shown only while Content carries a non-null form. Its fields show the form's raw text
 * and report each change back, so the dialog keeps no state of its own.
 */
package com.example.onetappos.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.PromoCodeDto
import com.example.onetappos.data.model.PromoCodeType
import com.example.onetappos.ui.common.AppCard
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.fabListContentPadding
import compose.icons.TablerIcons
import compose.icons.tablericons.Plus

/** Promo-code list + create/edit dialog. */
@Composable
fun ShopPromoCodesTab(
    viewModel: ShopPromoCodesViewModel = viewModel(factory = ShopPromoCodesViewModel.Factory),
) {
    // The delegated state makes the tab recompose on each new emission, and lifecycle-aware
    // collection stops while the screen is below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Binding every callback to a view-model method here keeps the content composable free of any
    // view-model dependency; it only reads state and calls lambdas.
    ShopPromoCodesContent(
        state = state,
        onRetry = viewModel::retry,
        onOpenCreateForm = viewModel::openCreateForm,
        onOpenEditForm = viewModel::openEditForm,
        onDismissForm = viewModel::dismissForm,
        onCodeChange = viewModel::onCodeChange,
        onTypeChange = viewModel::onTypeChange,
        onValueChange = viewModel::onValueChange,
        onMinOrderAmountChange = viewModel::onMinOrderAmountChange,
        onMaxRedemptionsChange = viewModel::onMaxRedemptionsChange,
        onMaxRedemptionsPerCustomerChange = viewModel::onMaxRedemptionsPerCustomerChange,
        onDescriptionChange = viewModel::onDescriptionChange,
        onActiveToggle = viewModel::onActiveToggle,
        onSaveForm = viewModel::saveForm,
        onDelete = viewModel::deletePromoCode,
    )
}

/**
 * Picks one whole-screen view from the state variant and then composes the form dialog as a
 * sibling of the Scaffold, so the dialog sits above whichever view is showing rather than inside
 * the list branch.
 */
@Composable
private fun ShopPromoCodesContent(
    state: ShopPromoCodesUiState,
    onRetry: () -> Unit,
    onOpenCreateForm: () -> Unit,
    onOpenEditForm: (PromoCodeDto) -> Unit,
    onDismissForm: () -> Unit,
    onCodeChange: (String) -> Unit,
    onTypeChange: (PromoCodeType) -> Unit,
    onValueChange: (String) -> Unit,
    onMinOrderAmountChange: (String) -> Unit,
    onMaxRedemptionsChange: (String) -> Unit,
    onMaxRedemptionsPerCustomerChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onActiveToggle: (Boolean) -> Unit,
    onSaveForm: () -> Unit,
    onDelete: (String) -> Unit,
) {
    Scaffold(
        floatingActionButton = {
            if (state is ShopPromoCodesUiState.Content) {
                // The button exists only in Content, so a create form cannot be requested while
                // codes are still loading or after a load error.
                FloatingActionButton(onClick = onOpenCreateForm) {
                    Icon(
                        TablerIcons.Plus,
                        contentDescription = "New promo code",
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each state variant replaces the whole content area; only Content can also carry a
            // form and show the dialog.
            when (state) {
                is ShopPromoCodesUiState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                is ShopPromoCodesUiState.Error -> {
                    // The error view shows the state's message above a retry button, centred and
                    // padded away from the screen edges.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                state.message,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Retry only calls the view model; whatever state it emits next
                            // decides what this screen shows.
                            Button(onClick = onRetry) {
                                Text("Retry")
                            }
                        }
                    }
                }
                is ShopPromoCodesUiState.Content -> {
                    // An empty list gets a placeholder instead of an empty LazyColumn, and the
                    // floating button still shows in this branch, so the first code can be created
                    // from here.
                    if (state.codes.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("No promo codes yet.")
                        }
                    } else {
                        // Cards are laid out lazily, using the shared padding constant from the
                        // common UI package as list content padding.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = fabListContentPadding,
                        ) {
                            // Rows are keyed by id, so each row keeps its identity when the list
                            // changes, and deletion is requested with the id.
                            items(state.codes, key = { it.id }) { code ->
                                PromoCodeRow(
                                    code = code,
                                    onClick = { onOpenEditForm(code) },
                                    onDelete = { onDelete(code.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    (state as? ShopPromoCodesUiState.Content)?.form?.let { form ->
        PromoCodeFormDialog(
            form = form,
            onDismiss = onDismissForm,
            onCodeChange = onCodeChange,
            onTypeChange = onTypeChange,
            onValueChange = onValueChange,
            onMinOrderAmountChange = onMinOrderAmountChange,
            onMaxRedemptionsChange = onMaxRedemptionsChange,
            onMaxRedemptionsPerCustomerChange = onMaxRedemptionsPerCustomerChange,
            onDescriptionChange = onDescriptionChange,
            onActiveToggle = onActiveToggle,
            onSave = onSaveForm,
        )
    }
}

/**
 * One card per code: a tap anywhere on the card opens the edit form, while the delete button is a
 * separate touch target that asks for deletion with no confirmation step in this composable.
 */
@Composable
private fun PromoCodeRow(
    code: PromoCodeDto,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 16.dp,
                vertical = 6.dp,
            ),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    text = code.code,
                    style = MaterialTheme.typography.titleSmall,
                )
                // toInt truncates, so fractional values lose their decimals: a PERCENTAGE value of
                // 12.5 shows "12% off" and a FIXED value of 7.99 shows "7 off". No currency sign
                // is added for fixed amounts.
                val valueLabel = if (code.type == PromoCodeType.PERCENTAGE) {
                    "${code.value.toInt()}% off"
                } else {
                    "${code.value.toInt()} off"
                }
                // The if-expression is concatenated onto the summary, so the suffix appears only
                // for inactive codes, for example "10% off — 3 used (inactive)"; active codes end
                // right after the count.
                Text(
                    text = "$valueLabel \u2014 ${code.redemptionsCount} used" +
                        if (!code.isActive) " (inactive)" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Delete sits at the row's trailing edge, because SpaceBetween pushes the text column
            // and this button apart.
            DeleteIconButton(
                onClick = onDelete,
                contentDescription = "Delete",
            )
        }
    }
}

/**
 * Renders a PromoCodeFormState as given: each field shows the form's text and sends edits through
 * its callback. A null editingId titles it as a new code and any other id as an edit. While
 * isSaving is true, the text fields, the switch and Save are disabled.
 */
@Composable
private fun PromoCodeFormDialog(
    form: PromoCodeFormState,
    onDismiss: () -> Unit,
    onCodeChange: (String) -> Unit,
    onTypeChange: (PromoCodeType) -> Unit,
    onValueChange: (String) -> Unit,
    onMinOrderAmountChange: (String) -> Unit,
    onMaxRedemptionsChange: (String) -> Unit,
    onMaxRedemptionsPerCustomerChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onActiveToggle: (Boolean) -> Unit,
    onSave: () -> Unit,
) {
    // Neither onDismissRequest nor the Cancel button checks isSaving, so the dialog can be closed
    // while a save is in progress.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onSave, enabled = !form.isSaving) {
                // During a save the spinner replaces the label. It sets only the height and takes
                // the primary text colour, so it fits inside the button.
                if (form.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("Save")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = {
            Text(
                if (form.editingId == null) {
                    "New promo code"
                } else {
                    "Edit promo code"
                },
            )
        },
        text = {
            Column {
                // The code is kept single-line and passed unchanged to the view model; no trimming
                // or case change happens in this composable.
                OutlinedTextField(
                    value = form.code,
                    onValueChange = onCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !form.isSaving,
                    label = { Text("Code") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selected chip follows form.type, and each tap reports its type even when
                    // that type is already selected.
                    FilterChip(
                        selected = form.type == PromoCodeType.PERCENTAGE,
                        onClick = { onTypeChange(PromoCodeType.PERCENTAGE) },
                        label = { Text("Percentage") },
                    )
                    FilterChip(
                        selected = form.type == PromoCodeType.FIXED,
                        onClick = { onTypeChange(PromoCodeType.FIXED) },
                        label = { Text("Fixed") },
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The label follows the selected type. The Number keyboard only changes the
                // on-screen keyboard and does not filter input, so valueText can still hold any
                // text, and turning it into a number is left to the receiver.
                OutlinedTextField(
                    value = form.valueText,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !form.isSaving,
                    label = {
                        Text(
                            if (form.type == PromoCodeType.PERCENTAGE) {
                                "Percent off"
                            } else {
                                "Amount off"
                            },
                        )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Like the value field, this holds raw text, so an empty or non-numeric entry
                // reaches the view model unchanged.
                OutlinedTextField(
                    value = form.minOrderAmountText,
                    onValueChange = onMinOrderAmountChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !form.isSaving,
                    label = { Text("Minimum order amount") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The two usage-limit fields share the row equally through weight 1f each.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = form.maxRedemptionsText,
                        onValueChange = onMaxRedemptionsChange,
                        modifier = Modifier.weight(1f),
                        enabled = !form.isSaving,
                        label = { Text("Max uses") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // The per-customer limit keeps its own text and callback, separate from the
                    // overall limit.
                    OutlinedTextField(
                        value = form.maxRedemptionsPerCustomerText,
                        onValueChange = onMaxRedemptionsPerCustomerChange,
                        modifier = Modifier.weight(1f),
                        enabled = !form.isSaving,
                        label = {
                            Text("Max uses per customer")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Unlike the other fields, the description is not single-line, so it grows as text
                // wraps or new lines are typed.
                OutlinedTextField(
                    value = form.description,
                    onValueChange = onDescriptionChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !form.isSaving,
                    label = { Text("Description") },
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The label takes all remaining width through its weight, which pushes the switch
                // to the trailing edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Active",
                        modifier = Modifier.weight(1f),
                    )
                    // The switch reports the new checked value, and form.isActive changes only
                    // when the view model emits an updated form.
                    Switch(
                        checked = form.isActive,
                        onCheckedChange = onActiveToggle,
                        enabled = !form.isSaving,
                    )
                }
                // The error text is added below the fields only when errorMessage is non-null, so
                // the dialog keeps its usual height otherwise.
                form.errorMessage?.let { error ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
