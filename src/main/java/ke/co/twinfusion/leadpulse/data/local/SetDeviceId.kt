/*
 * Overwrites the stored device ID with the given value, with no check on it.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDeviceId(preferences: MutablePreferences, generated: String) {
    preferences[SessionStore.KEY_DEVICE_ID] = generated
}
