/*
 * Tests the login screen and the password-reset screens under Robolectric, starting with no one
 * signed in. Each test types into fields found by their label and taps Log in. It then reads the
 * session the app saved through container.sessionRepository and compares it with the users,
 * organization and locations in BackendStandIn.org. The reset test chains the request, verify and
 * new-password routes through a local screen variable, so each screen's callback moves the flow to
 * the next one.
 */
package com.example.onetappos.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.onetappos.data.model.Role
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.lastCodeFor
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.passwordreset.NewPasswordRoute
import com.example.onetappos.ui.passwordreset.RequestResetRoute
import com.example.onetappos.ui.passwordreset.VerifyOtpRoute
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * No user is signed in when each test starts, so session() is null until a login succeeds.
     */
    @get:Rule val standIn = StandInRule(user = null)
    @get:Rule val compose = createComposeRule()

    /**
     * Matches only a clickable node reading Log in, so a title or label with the same text is not
     * picked.
     */
    private val logInButton = hasText("Log in") and hasClickAction()

    /**
     * Blocks on the repository to return the stored session, or null when none was saved.
     */
    private fun session() = runBlocking { container.sessionRepository.currentOrNull() }

    /**
     * Mounts a fresh login screen and submits it; the caller waits for the outcome.
     */
    private fun logIn(email: String, password: String) {
        compose.setContent { OnetapPosTheme { LoginRoute(onForgotPassword = {}) } }
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(logInButton).performClick()
    }

    private fun waitForSession() {
        // Waits until an enabled Log in button is on screen, then idles the UI so pending work
        // settles before the session is read.
        compose.waitUntil(10_000) {
            compose.onAllNodes(logInButton and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
    }

    @Test
    fun ownerLogsIn() {
        logIn(SeedUser.OWNER.email, SeedUser.OWNER.password)
        waitForSession()
        val s = session()!!
        val org = BackendStandIn.org.organization
        // The session carries the owner role, the organization's id and name, and the UGX
        // currency.
        assertEquals(listOf(Role.OWNER, org.id, org.name, "UGX"), listOf(s.role, s.organizationId, s.organizationName, s.currency))
        val owner = BackendStandIn.org.users.first { it.email == SeedUser.OWNER.email }
        // The user name is the first and last name joined by one space.
        assertEquals(listOf(owner.firstName, owner.lastName).joinToString(" "), s.userName)
        // An owner gets no active location at login.
        assertNull(s.activeLocationId)
    }

    @Test
    fun cashierGetsTheAgentLocation() {
        logIn(SeedUser.CASHIER.email, SeedUser.CASHIER.password)
        waitForSession()
        val cashier = BackendStandIn.org.users.first { it.email == SeedUser.CASHIER.email }
        // A cashier's active location is the AGENT location whose agentId is the cashier's id.
        val agentLocation = BackendStandIn.org.locations.first { it.type == "AGENT" && it.agentId == cashier.id }
        assertEquals(agentLocation.id, session()!!.activeLocationId)
    }

    @Test
    fun wrongPasswordAndEmptyFieldsSaveNothing() {
        compose.setContent { OnetapPosTheme { LoginRoute(onForgotPassword = {}) } }
        // Empty fields are reported one at a time: the email first, then the password.
        compose.onNode(logInButton).performClick()
        compose.onNodeWithText("Enter your email").assertExists()
        compose.onNodeWithText("Email").performTextInput(SeedUser.OWNER.email)
        compose.onNode(logInButton).performClick()
        compose.onNodeWithText("Enter your password").assertExists()
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNode(logInButton).performClick()
        compose.waitForText("Wrong e-mail or password")
        // A rejected login leaves no session stored.
        assertNull(session())
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        // Decides which reset screen shows; each route's callback stores what the next one needs
        // and moves the flow on.
        var screen by mutableStateOf("request")
        var email = ""
        var token = ""
        compose.setContent {
            OnetapPosTheme {
                when (screen) {
                    "request" -> RequestResetRoute(onBack = {}, onSent = { email = it; screen = "verify" })
                    "verify" -> VerifyOtpRoute(email, onBack = {}, onVerified = { _, t -> token = t; screen = "new" })
                    "new" -> NewPasswordRoute(email, token, onPasswordSet = { screen = "login" })
                    else -> LoginRoute(onForgotPassword = {})
                }
            }
        }
        compose.onNodeWithText("Email").performTextInput(SeedUser.CASHIER.email)
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("We sent a code to")
        // lastCodeFor gives the code issued for that email, so the test can type it as a user
        // would.
        compose.onNodeWithText("Code").performTextInput(lastCodeFor(SeedUser.CASHIER.email))
        compose.onNodeWithText("Verify").performClick()
        compose.waitForText("Choose a new password")
        // "abc" is under 6 characters and is refused.
        compose.onNodeWithText("New password").performTextInput("abc")
        compose.onNodeWithText("Confirm password").performTextInput("abc")
        compose.onNodeWithText("Save password").performClick()
        compose.onNodeWithText("Password must be at least 6 characters").assertExists()
        // performTextInput appends, so New password becomes "abcdefgh" while Confirm is still
        // "abc", giving a mismatch.
        compose.onNodeWithText("New password").performTextInput("defgh")
        compose.onNodeWithText("Save password").performClick()
        compose.onNodeWithText("Passwords don't match").assertExists()
        // Confirm also becomes "abcdefgh", so the save succeeds and onPasswordSet switches to the
        // login screen.
        compose.onNodeWithText("Confirm password").performTextInput("defgh")
        compose.onNodeWithText("Save password").performClick()
        compose.waitForText("Forgot password?")
        compose.onNodeWithText("Email").performTextInput(SeedUser.CASHIER.email)
        // The appended "abcdefgh" is the new password, and logging in with it gives a cashier
        // session.
        compose.onNodeWithText("Password").performTextInput("abcdefgh")
        compose.onNode(logInButton).performClick()
        waitForSession()
        assertEquals(Role.CASHIER, session()!!.role)
    }
}
