package com.example.onetappos.data

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These strings are the stored preference names; renaming one leaves values saved under the old
 * name unread. Internal, so that SessionRepository can read them.
 */
internal object SessionKeys {
    val TOKEN = stringPreferencesKey("token")
    val ROLE = stringPreferencesKey("role")
    val ORGANIZATION_ID = stringPreferencesKey("organization_id")
    val ORGANIZATION_NAME = stringPreferencesKey("organization_name")
    val CURRENCY = stringPreferencesKey("currency")
    val ACTIVE_LOCATION_ID = stringPreferencesKey("active_location_id")
    val USER_ID = stringPreferencesKey("user_id")
    val USER_NAME = stringPreferencesKey("user_name")
    val PRINTER_ADDRESS = stringPreferencesKey("printer_address")
    val PRINTER_NAME = stringPreferencesKey("printer_name")
    val LAST_SELECTED_LOCATION_ID = stringPreferencesKey("last_selected_location_id")
}
