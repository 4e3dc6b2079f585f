/*
 * Replaces only the token pair and expiry, turning the lifetime in seconds into an absolute
 * epoch-millisecond deadline, e.g. 900 seconds gives now plus 900,000.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTokens(
    preferences: MutablePreferences,
    accessToken: String,
    refreshToken: String,
    expiresInSeconds: Long
) {
    preferences[SessionStore.KEY_ACCESS_TOKEN] = accessToken
    preferences[SessionStore.KEY_REFRESH_TOKEN] = refreshToken
    preferences[SessionStore.KEY_EXPIRES_AT] = System.currentTimeMillis() + expiresInSeconds * 1_000L
}
