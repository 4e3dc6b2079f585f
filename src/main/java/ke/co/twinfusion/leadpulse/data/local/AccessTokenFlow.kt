/*
 * Maps each Preferences snapshot from the wrapped flow to the stored access token, emitting null
 * while no token is stored.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class AccessTokenFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(AccessTokenFlowCollector(collector))
    }
}
