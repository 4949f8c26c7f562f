/*
 * Persists the signed-in session in a Preferences DataStore named "session" and exposes it as a
 * Flow that emits null until every required field is stored. save writes the session fields, while
 * updatePrinter and updateLastSelectedLocation write separate keys that save leaves untouched, so
 * those values survive a later save. clear wipes every key, including printer and last-location
 * data.
 */
package com.example.onetappos.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.sessionDataStore by preferencesDataStore(name = "session")

class SessionRepository(context: Context) {
    // Reading through applicationContext ties the file to one process-wide DataStore instance
    // rather than to the caller's context.
    private val dataStore: DataStore<Preferences> = context.applicationContext.sessionDataStore

    // Yields null when any required key is missing; activeLocationId and the printer fields may be
    // absent without making the result null.
    val session: Flow<Session?> = dataStore.data.map { prefs ->
        val token = prefs[SessionKeys.TOKEN] ?: return@map null
        // The role is stored by enum name, so valueOf throws if the stored text matches no Role
        // constant.
        val role = Role.valueOf(prefs[SessionKeys.ROLE] ?: return@map null)
        val organizationId = prefs[SessionKeys.ORGANIZATION_ID] ?: return@map null
        val organizationName = prefs[SessionKeys.ORGANIZATION_NAME] ?: return@map null
        val currency = prefs[SessionKeys.CURRENCY] ?: return@map null
        val userId = prefs[SessionKeys.USER_ID] ?: return@map null
        val userName = prefs[SessionKeys.USER_NAME] ?: return@map null
        val activeLocationId = prefs[SessionKeys.ACTIVE_LOCATION_ID]
        Session(
            token = token,
            role = role,
            organizationId = organizationId,
            organizationName = organizationName,
            currency = currency,
            userId = userId,
            userName = userName,
            activeLocationId = activeLocationId,
            printerAddress = prefs[SessionKeys.PRINTER_ADDRESS],
            printerName = prefs[SessionKeys.PRINTER_NAME],
        )
    }

    suspend fun save(session: Session) {
        dataStore.edit { prefs ->
            prefs[SessionKeys.TOKEN] = session.token
            prefs[SessionKeys.ROLE] = session.role.name
            prefs[SessionKeys.ORGANIZATION_ID] = session.organizationId
            prefs[SessionKeys.ORGANIZATION_NAME] = session.organizationName
            prefs[SessionKeys.CURRENCY] = session.currency
            prefs[SessionKeys.USER_ID] = session.userId
            prefs[SessionKeys.USER_NAME] = session.userName
            // A null location removes the key, so an earlier session's location is not read back
            // by the session flow.
            session.activeLocationId
                ?.let { prefs[SessionKeys.ACTIVE_LOCATION_ID] = it }
                ?: prefs.remove(SessionKeys.ACTIVE_LOCATION_ID)
        }
    }

    suspend fun clear() {
        dataStore.edit { prefs -> prefs.clear() }
    }

    suspend fun updatePrinter(address: String, name: String) {
        dataStore.edit { prefs ->
            prefs[SessionKeys.PRINTER_ADDRESS] = address
            prefs[SessionKeys.PRINTER_NAME] = name
        }
    }

    // Reads the token directly, so it returns a value even when other required fields are missing
    // and currentOrNull would give null.
    suspend fun currentTokenOrNull(): String? = dataStore.data.first()[SessionKeys.TOKEN]

    suspend fun currentOrNull(): Session? = session.first()

    suspend fun updateLastSelectedLocation(locationId: String) {
        dataStore.edit { prefs -> prefs[SessionKeys.LAST_SELECTED_LOCATION_ID] = locationId }
    }

    suspend fun lastSelectedLocationIdOrNull(): String? =
        dataStore.data.first()[SessionKeys.LAST_SELECTED_LOCATION_ID]
}
