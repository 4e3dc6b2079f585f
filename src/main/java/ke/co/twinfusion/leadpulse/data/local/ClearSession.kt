/*
 * Removes the tokens, expiry, user, tenant, workspace and push-token entries from a mutable
 * preferences snapshot, leaving the remember flag, API base URL and device ID in place.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSession(preferences: MutablePreferences) {
    preferences.remove(SessionStore.KEY_ACCESS_TOKEN)
    preferences.remove(SessionStore.KEY_REFRESH_TOKEN)
    preferences.remove(SessionStore.KEY_EXPIRES_AT)
    preferences.remove(SessionStore.KEY_USER_ID)
    preferences.remove(SessionStore.KEY_TENANT_ID)
    preferences.remove(SessionStore.KEY_WORKSPACE_ID)
    preferences.remove(SessionStore.KEY_PUSH_TOKEN)
}
