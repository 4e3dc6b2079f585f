/*
 * Turns each Preferences snapshot from the wrapped flow into a login flag, emitting one Boolean
 * per snapshot through IsLoggedInFlowCollector.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences

internal class IsLoggedInFlow(
    private val flow: kotlinx.coroutines.flow.Flow<Preferences>
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(IsLoggedInFlowCollector(collector))
    }
}
