/*
 * Maps each Preferences snapshot from the wrapped flow to the stored API base URL, or to null when
 * none is saved.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class ApiBaseUrlFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(ApiBaseUrlFlowCollector(collector))
    }
}
