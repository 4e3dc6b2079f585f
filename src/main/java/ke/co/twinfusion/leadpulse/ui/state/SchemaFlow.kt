/*
 * Adapts a flow of form lists into a cold flow of id-to-schema maps. Each collect call starts a
 * fresh collection of the source and its parsing.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity
import ke.co.twinfusion.leadpulse.domain.form.FormSchema

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SchemaFlow(
    private val source: Flow<List<FormEntity>>,
) : Flow<Map<Long, FormSchema>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, FormSchema>>) {
        source.collect(SchemaCollector(collector))
    }
}
