/*
 * Forwards only the user ID entry of each incoming Preferences snapshot downstream, passing null
 * when that key is absent.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class UserIdFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Long?>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.KEY_USER_ID])
    }
}
