/*
 * Converts each Preferences snapshot into true or false, so the downstream collector never
 * receives null, only the result of a presence check on one key.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class IsLoggedInFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Logged in whenever an access token is stored
        collector.emit(value[SessionStore.KEY_ACCESS_TOKEN] != null)
    }
}
