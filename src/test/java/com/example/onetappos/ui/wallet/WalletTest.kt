/*
 * Drives the wallet screen's withdrawal flow against BackendStandIn.org: request an amount to a
 * mobile money number, then confirm, resend or cancel with the one-time code. openForm waits for
 * the formatted balance before tapping Withdraw, so the screen has loaded. request fills the
 * amount and number and waits for the code prompt. The tests then compare the org's balance,
 * withdrawal statuses and log with what the screen shows.
 */
package com.example.onetappos.ui.wallet

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.WithdrawalStatus
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.lastCodeFor
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Formats an amount the same way the screen does, so waits can match the exact balance text.
     */
    private fun ugx(m: Money) = m.format("UGX")
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openForm() {
        compose.setContent { OnetapPosTheme { WalletRoute(onBack = {}) } }
        compose.waitForText(ugx(BackendStandIn.org.walletBalance()))
        click("Withdraw")
    }

    private fun request(amount: String) {
        type("Amount", amount)
        type("Mobile money number", "0772000111")
        click("Request")
        compose.waitForText("Enter the code sent")
    }

    @Test
    fun withdrawWithTheCodeThenResendAndCancelAnother() {
        val before = BackendStandIn.org.walletBalance()
        openForm()
        request("5000")
        // lastCodeFor returns the code from the most recent message matching this text. xor 1
        // changes the number, so the first attempt is always wrong.
        val code = lastCodeFor("OTP for")
        type("Code", (code.toInt() xor 1).toString())
        click("Confirm")
        compose.waitForText("Wrong code")
        type("Code", code)
        click("Confirm")
        compose.waitForText(ugx(before - Money(5_000)))
        assertEquals(WithdrawalStatus.COMPLETED, BackendStandIn.org.withdrawals.single().status)

        click("Withdraw")
        request("6000")
        val second = BackendStandIn.org.withdrawals.last()
        click("Resend code")
        compose.waitForText("A new code was sent")
        // Two log entries name the second withdrawal's id: the first send and the resend.
        assertEquals(2, BackendStandIn.log.count { second.id in it })
        click("Cancel withdrawal")
        compose.waitUntil(10_000) { BackendStandIn.org.withdrawals.last().status == WithdrawalStatus.CANCELLED }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Enter the code sent", substring = true)).fetchSemanticsNodes().isEmpty() }
        // The cancelled withdrawal takes nothing, so the balance is down only by the first 5,000.
        assertEquals(before - Money(5_000), BackendStandIn.org.walletBalance())
    }

    @Test
    fun underTheMinimumOrAboveTheBalanceIsRefused() {
        openForm()
        type("Mobile money number", "0772000111")
        type("Amount", "4999")
        click("Request")
        // 4999 is refused on the screen without sending anything. The balance plus one passes that
        // check but is refused with "Insufficient balance", so no withdrawal is ever recorded.
        compose.onNodeWithText("Minimum withdrawal is UGX 5,000").assertExists()
        type("Amount", (BackendStandIn.org.walletBalance().shillings + 1).toString())
        click("Request")
        compose.waitForText("Insufficient balance")
        assertTrue(BackendStandIn.org.withdrawals.isEmpty())
    }

    @Test
    fun amountPhoneAndCodeRules() {
        openForm()
        // Empty, letters, a decimal, digit grouping, zero and a negative are all refused the same
        // way. Only a positive whole number in plain digits passes.
        for (amount in listOf("", "abc", "50.5", "5,000", "0", "-1")) {
            type("Amount", amount)
            click("Request")
            compose.onNodeWithText("Enter a valid amount").assertExists()
        }
        type("Amount", "5000")
        type("Mobile money number", "   ")
        click("Request")
        compose.onNodeWithText("Enter a phone number").assertExists()
        request("5000")
        type("Code", "12a")
        click("Confirm")
        // A code containing a letter is refused before confirming, so the withdrawal stays
        // PENDING_OTP.
        compose.onNodeWithText("Enter the code you received").assertExists()
        assertEquals(WithdrawalStatus.PENDING_OTP, BackendStandIn.org.withdrawals.single().status)
    }
}
