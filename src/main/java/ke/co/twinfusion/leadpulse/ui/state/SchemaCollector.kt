/*
 * Turns each emitted list of form entities into a map from form id to parsed schema and forwards
 * it. Every schema is parsed again on every emission.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity
import ke.co.twinfusion.leadpulse.domain.form.FormSchema
import ke.co.twinfusion.leadpulse.domain.form.FormSchemaParser

import kotlinx.coroutines.flow.FlowCollector

internal class SchemaCollector(
    private val collector: FlowCollector<Map<Long, FormSchema>>,
) : FlowCollector<List<FormEntity>> {
    override suspend fun emit(value: List<FormEntity>) {
        // Parsing runs for every form in the list. If ids are duplicated, the later entity's
        // schema wins.
        val out = value.associate { entity -> entity.id to FormSchemaParser.parse(entity.schema) }
        collector.emit(out)
    }
}
