/*
 * Writes a new login's tokens, absolute expiry and remember flag into a mutable preferences
 * snapshot.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveSession(
    preferences: MutablePreferences,
    accessToken: String,
    refreshToken: String,
    expiresInSeconds: Long,
    userId: Long?,
    tenantId: Long?,
    remember: Boolean
) {
    preferences[SessionStore.KEY_ACCESS_TOKEN] = accessToken
    preferences[SessionStore.KEY_REFRESH_TOKEN] = refreshToken
    // Expiry is stored as epoch milliseconds, so 3600 seconds becomes now plus 3,600,000.
    preferences[SessionStore.KEY_EXPIRES_AT] =
        System.currentTimeMillis() + expiresInSeconds * 1_000L
    // A null ID keeps any earlier stored value rather than removing it.
    if (userId != null) preferences[SessionStore.KEY_USER_ID] = userId
    if (tenantId != null) preferences[SessionStore.KEY_TENANT_ID] = tenantId
    preferences[SessionStore.KEY_REMEMBER] = remember
}
