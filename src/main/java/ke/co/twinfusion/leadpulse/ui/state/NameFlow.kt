/*
 * Adapts a flow of form lists into a cold flow of id-to-name maps, collecting the source again for
 * each collector.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NameFlow(
    private val source: Flow<List<FormEntity>>,
) : Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        source.collect(NameCollector(collector))
    }
}
