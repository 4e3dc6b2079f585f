/*
 * Drops only the access token, refresh token and expiry, so user, tenant, workspace and push-token
 * entries survive, unlike clearSession.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun expireSessionPreferences(preferences: MutablePreferences) {
    preferences.remove(SessionStore.KEY_ACCESS_TOKEN)
    preferences.remove(SessionStore.KEY_REFRESH_TOKEN)
    preferences.remove(SessionStore.KEY_EXPIRES_AT)
}
