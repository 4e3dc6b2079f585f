/*
 * Forwards only the access-token entry of each incoming Preferences snapshot downstream, passing
 * null when that key is absent.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class AccessTokenFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String?>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.KEY_ACCESS_TOKEN])
    }
}
