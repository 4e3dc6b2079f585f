/*
 * Stores the workspace ID or removes the entry when null; clearSession removes this key as well.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWorkspaceId(preferences: MutablePreferences, workspaceId: Long?) {
    if (workspaceId == null) {
        preferences.remove(SessionStore.KEY_WORKSPACE_ID)
    } else {
        preferences[SessionStore.KEY_WORKSPACE_ID] = workspaceId
    }
}
