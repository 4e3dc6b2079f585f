/*
 * Turns each list of form entities into a map from form id to form name and passes it downstream.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity

import kotlinx.coroutines.flow.FlowCollector

internal class NameCollector(
    private val collector: FlowCollector<Map<Long, String>>,
) : FlowCollector<List<FormEntity>> {
    override suspend fun emit(value: List<FormEntity>) {
        // If two entities share an id, the later one's name wins.
        val out = value.associate { entity -> entity.id to entity.name }
        collector.emit(out)
    }
}
