/*
 * Maps each Preferences snapshot from the wrapped flow to the stored user ID, or to null when none
 * is saved.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class UserIdFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>
) : kotlinx.coroutines.flow.Flow<Long?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long?>) {
        flow.collect(UserIdFlowCollector(collector))
    }
}
