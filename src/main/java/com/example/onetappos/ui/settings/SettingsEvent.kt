/*
 * Carries the result of a settings save as a one-shot event, and its message is also the snackbar
 * text for success or failure.
 */
package com.example.onetappos.ui.settings

/** One-shot results of a settings save, each with the snackbar text the screen shows. */
sealed interface SettingsEvent {
    val message: String

    data object Saved : SettingsEvent {
        override val message: String get() = "Settings saved"
    }

    data class SaveFailed(override val message: String) : SettingsEvent
}
