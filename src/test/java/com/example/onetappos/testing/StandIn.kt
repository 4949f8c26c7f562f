/*
 * Shared test support for running the app against BackendStandIn. StandInRule starts the backend
 * from its seed, clears the stored session and optionally logs in, after which tests reach the
 * app's repositories through container. The helpers let tests wait on the UI, read one-time codes
 * from the backend's log, and inject connection behaviour into a separately built SalesRouteApi.
 */
package com.example.onetappos.testing

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.BuildConfig
import com.example.onetappos.OnetapPosApplication
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.remote.AuthInterceptor
import com.example.onetappos.data.remote.SalesRouteApi
import com.example.onetappos.di.AppContainer
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import retrofit2.Retrofit
import stubs.backend.BackendStandIn

/** The seed's sign-ins (stubs/seed.json). */
enum class SeedUser(val email: String, val password: String) {
    OWNER("owner@onetap.test", "owner123"),
    GENERAL_MANAGER("general@onetap.test", "general123"),
    BRANCH_MANAGER("branch@onetap.test", "branch123"),
    CASHIER("cashier@onetap.test", "cashier123"),
    INVENTORY_MANAGER("inventory@onetap.test", "inventory123"),
}

/**
 * Read from the current application on every access, so each Robolectric test gets its own
 * container rather than one captured earlier.
 */
val container: AppContainer
    get() = ApplicationProvider.getApplicationContext<OnetapPosApplication>().container

/**
 * Starts the backend stand-in from its seed for each test, with no session stored, and logs in as
 * [user] through the app's AuthRepository when one is given.
 */
class StandInRule(private val user: SeedUser? = SeedUser.OWNER) : ExternalResource() {
    /**
     * The backend is started before the session is cleared and the login made, because login needs
     * it running. check fails the test setup if the seed user cannot sign in.
     */
    override fun before() {
        BackendStandIn.start()
        runBlocking {
            container.sessionRepository.clear()
            if (user != null) check(container.authRepository.login(user.email, user.password) is ApiResult.Success)
        }
    }

    /**
     * Stopping after each test pairs with the start in before, so the next test begins again from
     * the seed.
     */
    override fun after() = BackendStandIn.stop()
}

/** Waits until [text] is shown (substring match), e.g. after a call to the stand-in. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** The one-time code in the stand-in's newest log line that mentions [about]. */
fun lastCodeFor(about: String): String = BackendStandIn.log.last { about in it }.substringAfterLast(' ')

/**
 * The app's API over the stand-in, built as AppContainer builds it, with [hook] before each call: it
 * may hold a call back or throw an IOException, as a slow or lost connection would.
 */
fun apiWith(hook: Interceptor): SalesRouteApi = Retrofit.Builder().baseUrl(BuildConfig.BASE_URL)
    .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(container.sessionRepository)).addInterceptor(hook).build())
    .addConverterFactory(Json { ignoreUnknownKeys = true; encodeDefaults = true }.asConverterFactory("application/json".toMediaType()))
    .build().create(SalesRouteApi::class.java)
