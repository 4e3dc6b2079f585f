/*
 * Stores an API base URL override; null, empty or whitespace-only input removes the entry instead
 * of storing it.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setApiBaseUrl(preferences: MutablePreferences, url: String?) {
    if (url.isNullOrBlank()) {
        preferences.remove(SessionStore.KEY_API_BASE_URL)
    } else {
        preferences[SessionStore.KEY_API_BASE_URL] = url
    }
}
