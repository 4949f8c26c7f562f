/*
 * Exercises the container's SessionRepository against the real preferences DataStore under
 * Robolectric. Each test starts from clear(), saves a Session and reads it back through
 * currentOrNull, currentTokenOrNull and lastSelectedLocationIdOrNull. Some tests edit
 * sessionDataStore directly with SessionKeys to see how the repository reads partial data. Printer
 * and last selected location are written by their own update calls and outlive a later save.
 */
package com.example.onetappos.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.OnetapPosApplication
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.Session
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<OnetapPosApplication>()
    private val repo = app.container.sessionRepository
    private val session = Session("t", Role.CASHIER, "o", "Org", "UGX", "u", "User", "loc")

    /**
     * Runs before each test so every test starts with nothing stored.
     */
    @Before
    fun reset() = runBlocking { repo.clear() }

    @Test
    fun sessionNeedsAllSevenRequiredKeys() = runBlocking {
        repo.save(session)
        assertEquals(session, repo.currentOrNull())
        // Removing one required key makes the whole session unreadable, but the token is still
        // read on its own.
        app.sessionDataStore.edit { it.remove(SessionKeys.CURRENCY) }
        assertNull(repo.currentOrNull())
        assertEquals("t", repo.currentTokenOrNull())
    }

    @Test
    fun roleIsStoredByEnumName() = runBlocking {
        repo.save(session)
        assertEquals("CASHIER", app.sessionDataStore.data.first()[SessionKeys.ROLE])
    }

    @Test
    fun saveDropsStaleLocationAndKeepsPrinterAndLastLocation() = runBlocking {
        repo.save(session)
        repo.updatePrinter("AA:BB", "Printer")
        repo.updateLastSelectedLocation("store-1")
        // Saving with a null activeLocationId clears the stored one instead of keeping the old
        // value. The printer and last location are left as they were.
        repo.save(session.copy(token = "t2", activeLocationId = null))
        val now = repo.currentOrNull()!!
        assertNull(now.activeLocationId)
        assertEquals("AA:BB" to "Printer", now.printerAddress to now.printerName)
        assertEquals("store-1", repo.lastSelectedLocationIdOrNull())
    }

    @Test
    fun clearWipesEverything() = runBlocking {
        repo.save(session)
        repo.updatePrinter("AA:BB", "Printer")
        repo.updateLastSelectedLocation("store-1")
        repo.clear()
        assertNull(repo.currentOrNull())
        assertNull(repo.currentTokenOrNull())
        assertNull(repo.lastSelectedLocationIdOrNull())
    }
}
