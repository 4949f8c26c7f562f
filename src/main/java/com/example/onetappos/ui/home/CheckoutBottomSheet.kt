/*
 * Draws a full-height modal checkout sheet from one HomeUiState.Ready snapshot: the cart lines,
 * the total, a payment method choice, cash or phone input, any error and the submit button. The
 * sheet keeps no sale data of its own. Every edit goes out through a callback, and the sheet
 * redraws from whatever state the caller passes next. CartLineRow draws one line and binds that
 * line's lineKey into the parent's callbacks, so the caller always learns which line changed. The
 * only local state is each row's price text, which follows keystrokes while editing and returns to
 * the line's unit price once focus leaves.
 */
package com.example.onetappos.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.format

/**
 * Stateless sheet for the cart in state: it reads only from state and reports every change through
 * the given callbacks. onDismiss is passed straight through as the dismiss request, so closing the
 * sheet is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutBottomSheet(
    state: HomeUiState.Ready,
    onDismiss: () -> Unit,
    onQuantityChange: (lineKey: String, newQuantity: Int) -> Unit,
    onRemoveFromCart: (lineKey: String) -> Unit,
    onCustomPriceChange: (lineKey: String, newPrice: String) -> Unit,
    onAmountReceivedChange: (String) -> Unit,
    onPaymentMethodChange: (PaymentMethod) -> Unit,
    onCustomerPhoneChange: (String) -> Unit,
    onSubmitSale: () -> Unit
) {
    // With skipPartiallyExpanded set to true, the sheet opens fully expanded instead of stopping
    // at a half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
        ) {
            Text(text = "Cart", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))

            // The 320 dp height cap makes a long cart scroll inside this list, so the total,
            // payment controls and button below stay on screen.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                // Keying items by lineKey keeps each row's remembered price text attached to its
                // own line when other lines are removed or reordered.
                items(state.cart, key = { it.lineKey }) { line ->
                    CartLineRow(
                        line = line,
                        currency = state.currency,
                        onQuantityChange = { q -> onQuantityChange(line.lineKey, q) },
                        onRemove = { onRemoveFromCart(line.lineKey) },
                        onCustomPriceChange = { txt -> onCustomPriceChange(line.lineKey, txt) }
                    )
                }
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The total comes ready-computed in state; the sheet only formats it with the state's
            // currency.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Total", style = MaterialTheme.typography.titleMedium)
                Text(state.cartTotal.format(state.currency), style = MaterialTheme.typography.titleMedium)
            }

            Spacer(Modifier.height(12.dp))
            // Each chip's selected flag is derived from state.paymentMethod, so a tap only reports
            // the choice, and the highlight moves when the new state comes back.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = state.paymentMethod == PaymentMethod.CASH,
                    onClick = { onPaymentMethodChange(PaymentMethod.CASH) },
                    label = { Text("Cash") }
                )
                FilterChip(
                    selected = state.paymentMethod == PaymentMethod.MOBILE_MONEY,
                    onClick = { onPaymentMethodChange(PaymentMethod.MOBILE_MONEY) },
                    label = { Text("Mobile Money") }
                )
            }

            Spacer(Modifier.height(8.dp))

            // Cash shows an amount-received field and the change. The else branch serves any
            // method other than CASH with a phone field.
            if (state.paymentMethod == PaymentMethod.CASH) {
                OutlinedTextField(
                    value = state.amountReceivedText,
                    onValueChange = onAmountReceivedChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Amount received") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Change", style = MaterialTheme.typography.bodyMedium)
                    // The change is read from state as well; this sheet does no arithmetic on the
                    // amount typed above.
                    Text(state.change.format(state.currency), style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Mobile Money: phone field for MTN/Airtel
                OutlinedTextField(
                    value = state.customerPhone,
                    onValueChange = onCustomerPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Customer phone") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "MTN or Airtel — we'll send a payment request to this number.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The error text is shown only when errorMessage is non-null; a null value adds
            // neither the text nor its spacer.
            state.errorMessage?.let { msg ->
                Spacer(Modifier.height(8.dp))
                Text(msg, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(16.dp))
            // The button is disabled while a submit is running. For non-cash methods it also needs
            // a non-blank phone, so MOBILE_MONEY with a phone of only spaces stays disabled. Cash
            // is enabled even with an empty amount field.
            Button(
                onClick = onSubmitSale,
                enabled = !state.isSubmitting && (state.paymentMethod == PaymentMethod.CASH || state.customerPhone.isNotBlank()),
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                // While submitting, a spinner replaces the label, so the button keeps its size but
                // shows no text.
                if (state.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else Text("Complete Sale")
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one cart line: name and delete button on top, then quantity steppers, an editable price
 * and the line subtotal. Every change goes out as a plain value through the callbacks, which the
 * parent has already bound to this line's key.
 */
@Composable
private fun CartLineRow(
    line: CartLine,
    currency: String,
    onQuantityChange: (Int) -> Unit,
    onRemove: () -> Unit,
    onCustomPriceChange: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = line.displayName,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            DeleteIconButton(
                onClick = onRemove,
                contentDescription = "Remove"
            )
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The steppers send quantity minus or plus one without clamping, so a line at 1
            // reports 0. The caller decides what to do with that value.
            IconButton(onClick = { onQuantityChange(line.quantity - 1) }) { Text("-") }
            Text(text = line.quantity.toString(), style = MaterialTheme.typography.bodyLarge)
            IconButton(onClick = { onQuantityChange(line.quantity + 1) }) { Text("+") }

            Spacer(Modifier.width(8.dp))

            // Custom price, starting from the line's unit price
            var priceText by remember(line.lineKey) { mutableStateOf(line.unitPrice.shillings.toString()) }
            // The local text updates before the value is forwarded, so the field shows exactly
            // what was typed, even text that does not parse as a number, and the caller receives
            // the raw string.
            OutlinedTextField(
                value = priceText,
                onValueChange = {
                    priceText = it
                    onCustomPriceChange(it)
                },
                modifier = Modifier.width(120.dp).onFocusChanged {
                    // If the caller did not accept the typed text, for example "abc", leaving the
                    // field shows the stored unit price rather than the rejected input.
                    if (!it.isFocused) {
                        // Show the line's current unit price again once focus leaves the field
                        priceText = line.unitPrice.shillings.toString()
                    }
                },
                label = { Text("Price") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            // The weighted spacer takes up the leftover width, which pushes the subtotal to the
            // row's right edge.
            Spacer(Modifier.weight(1f))
            // The subtotal is read from the line as given, so it reflects the quantity and price
            // only after the caller has applied them.
            Text(line.lineSubtotal.format(currency), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
