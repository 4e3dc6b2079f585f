/*
 * Stores the push token or removes it on null; an empty string is still stored, unlike in
 * setApiBaseUrl.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPushToken(preferences: MutablePreferences, token: String?) {
    if (token == null) {
        preferences.remove(SessionStore.KEY_PUSH_TOKEN)
    } else {
        preferences[SessionStore.KEY_PUSH_TOKEN] = token
    }
}
