/*
 * Exercises FormEngine against one two-page schema. schemaOf parses the definition, initialValues
 * seeds the answers, and resolve applies the logic rules and the calculated field. The resolved
 * values and outcome then feed page and field visibility, validate, applyRouting and
 * buildSubmission. Every test starts from the same hot answers and changes one or two of them to
 * flip which rules fire. The schema covers show and hide with else branches, set_value, a formula,
 * pattern and range checks, consent, category routing with a follow-up or lost reason, and
 * core-field mapping.
 */
package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FormEngineTest {

    /**
     * Kotlin keeps \\+ in this raw string and JSON turns it into \+, so the pattern is ^\+254, an
     * anchored literal plus. call_on is hidden by the schema yet required, and ref has type hidden
     * with a default.
     */
    private val schemaJson = """
    {
      "version": 2,
      "settings": {
        "layout": "paged",
        "consent": {"enabled": true, "text": "Agree to be contacted."},
        "category_routing": {"field": "outcome", "rules": {
          "hot": {"stage_key": "qualified", "status": "open", "create_follow_up": {
            "due_from": "next_date", "type_from": "next_type",
            "type_map": {"visit": "meeting"}, "title_map": {"visit": "Site visit"}}},
          "lost": {"stage_key": "lost", "status": "lost", "lost_reason_from": "reason"}
        }}
      },
      "mapping": {"name": "full_name", "phone": "phone", "email": "email", "company": "company"},
      "pages": [
        {"id": "contact", "title": "Contact", "fields": [
          {"key": "full_name", "type": "short_text", "label": "Name", "required": true},
          {"key": "phone", "type": "phone", "validation": {"pattern": "^\\+254"}},
          {"key": "email", "type": "email"},
          {"key": "company", "type": "short_text"}
        ]},
        {"id": "deal", "title": "Deal", "fields": [
          {"key": "outcome", "type": "dropdown", "options": ["hot", "lost", "callback"]},
          {"key": "reason", "type": "short_text", "label": "Reason", "required": true},
          {"key": "qty", "type": "number", "validation": {"min_value": 1, "max_value": 100}},
          {"key": "price", "type": "number"},
          {"key": "total", "type": "calculated", "props": {"formula": "{qty} * {price} + 10"}},
          {"key": "next_date", "type": "date"},
          {"key": "next_type", "type": "dropdown", "options": ["visit", "call"]},
          {"key": "source", "type": "short_text"},
          {"key": "call_on", "type": "date", "label": "Call back on", "hidden": true, "required": true},
          {"key": "ref", "type": "hidden", "default": "expo-1"}
        ]}
      ],
      "logic": [
        {"id": "lost_only", "when": {"field": "outcome", "op": "eq", "value": "lost"},
         "then": [{"action": "show", "target": "reason"}], "else": [{"action": "hide", "target": "reason"}]},
        {"id": "tag_hot", "when": {"all": [{"field": "outcome", "op": "eq", "value": "hot"}]},
         "then": [{"action": "set_value", "target": "source", "value": "hot-lead"}]},
        {"id": "callback", "when": {"field": "outcome", "op": "eq", "value": "callback"},
         "then": [{"action": "show", "target": "call_on"}, {"action": "show", "target": "ref"}]}
      ]
    }
    """

    /**
     * buildSubmission copies pipelineId 3, id 7 and version 2 onto the lead, and defaultTags
     * becomes the lead's tags, as asserted below.
     */
    private val form = FormDefinition(
        id = 7, version = 2, pipelineId = 3, status = "published", defaultTags = listOf("expo"),
        schema = FormJson.codec.parseToJsonElement(schemaJson).jsonObject,
    )
    private val schema = FormEngine.schemaOf(form)

    /**
     * Answers are given as strings. With qty 3 and price 2.5 the formula gives 3 * 2.5 + 10 =
     * 17.5. Outcome hot fires tag_hot, and the else branch of lost_only hides reason.
     */
    private val hot = mapOf(
        "full_name" to "Jane Wanjiru", "phone" to "+254712345678", "email" to "jane@acme.co.ke",
        "company" to "Acme", "outcome" to "hot", "qty" to "3", "price" to "2.5",
        "next_date" to "2025-01-10", "next_type" to "visit",
    )

    /**
     * Wraps each answer as a JSON string primitive and builds the starting values from the schema
     * and these answers before resolving. Numbers therefore arrive as text, such as "3".
     */
    private fun resolve(answers: Map<String, String>) =
        FormEngine.resolve(schema, FormEngine.initialValues(schema, answers.mapValues { JsonPrimitive(it.value) }))

    /**
     * Reads a value as a nullable Double, used for the formula results.
     */
    private fun num(e: JsonElement?) = FormJson.double(e)

    @Test
    fun pagesLogicAndSetValueResolve() {
        assertTrue(schema.isPaged)
        assertEquals(listOf("contact", "deal"), schema.pages.map { it.id })
        assertEquals("contact", schema.field("phone")!!.pageId)
        val resolved = resolve(hot)
        // Only reason is listed. call_on, hidden by the schema alone, is not in this set because
        // no rule acted on it.
        assertEquals(setOf("reason"), resolved.outcome.hiddenFields)
        assertEquals(setOf("tag_hot"), resolved.outcome.firedRules)
        // set_value wrote into the resolved values, so source comes from the rule and not from the
        // answers.
        assertEquals("hot-lead", FormJson.string(resolved.values["source"]))
        val deal = FormEngine.visiblePages(schema, resolved.outcome)[1]
        assertFalse(FormEngine.visibleFields(deal, resolved.outcome).any { it.key == "reason" })
        // The hidden, required reason leaves validation.
        assertTrue(FormEngine.validate(schema, resolved, null, consentGiven = true).isValid)
        val lost = resolve(hot + ("outcome" to "lost"))
        // With outcome lost, the then branch shows reason. Validation now demands it and builds
        // the message from its label.
        assertEquals(setOf("reason"), lost.outcome.shownFields)
        assertEquals("Reason is required.", FormEngine.validate(schema, lost, null, true).errors["reason"])
    }

    @Test
    fun aRuleShowsASchemaHiddenFieldButNeverAHiddenTypeOne() {
        val deal = schema.pages[1]
        // Keeps only the two fields under test, in the order they would render.
        fun rendered(outcome: LogicOutcome) = FormEngine.visibleFields(deal, outcome).map { it.key }.filter { it == "call_on" || it == "ref" }
        assertEquals(emptyList<String>(), rendered(resolve(hot).outcome))
        val callback = resolve(hot + ("outcome" to "callback"))
        // The callback rule shows call_on despite its schema hidden flag, but ref, whose type is
        // hidden, stays out although the rule shows it too.
        assertEquals(listOf("call_on"), rendered(callback.outcome))
        assertEquals("Call back on is required.", FormEngine.validate(schema, callback, null, consentGiven = true).errors["call_on"])
    }

    @Test
    fun calculatedFieldRecomputesFromRefs() {
        // 3 * 2.5 + 10 = 17.5, and a delta of 0.0 demands an exact match.
        assertEquals(17.5, num(resolve(hot).values["total"])!!, 0.0)
        // With qty 8: 8 * 2.5 + 10 = 30.
        assertEquals(30.0, num(resolve(hot + ("qty" to "8")).values["total"])!!, 0.0)
    }

    @Test
    fun validationReportsRequiredPatternRangeAndConsent() {
        // In one pass this drops the required name, gives a phone without the +254 prefix and sets
        // qty above max_value 100.
        val bad = resolve(hot - "full_name" + ("phone" to "0712345678") + ("qty" to "500"))
        val result = FormEngine.validate(schema, bad, null, consentGiven = false)
        assertEquals("Name is required.", result.errors["full_name"])
        assertEquals("Does not match the expected format.", result.errors["phone"])
        // The limit is printed as a Double, hence 100.0.
        assertEquals("Must be 100.0 or less.", result.errors["qty"])
        // Withheld consent gives a form-level error carrying the consent text, not a field error.
        assertEquals(listOf("Agree to be contacted."), result.formErrors)
        // full_name, which also leads the schema's field order among the three failing fields, is
        // reported first.
        assertEquals("full_name", result.firstErrorKey)
    }

    @Test
    fun categoryRoutingPicksStageAndFollowUp() {
        // Routing reads outcome, the category_routing field, and picks the hot rule.
        val routed = FormEngine.applyRouting(schema, resolve(hot).values, resolve(hot).outcome)!!
        assertEquals("hot" to "qualified", routed.categoryValue to routed.stageKey)
        assertEquals("open", routed.status)
        val followUp = routed.followUp!!
        // The date comes from next_date, and visit maps to meeting. The title joins the title_map
        // entry and the name with an em dash. 09:00 appears in neither the answers nor the schema,
        // so the engine supplies it.
        assertEquals(listOf("2025-01-10", "09:00", "meeting", "Site visit — Jane Wanjiru"),
            listOf(followUp.dueDate, followUp.dueTime, followUp.type, followUp.title))
        val lost = resolve(hot + ("outcome" to "lost") + ("reason" to "Too dear"))
        val lostRoute = FormEngine.applyRouting(schema, lost.values, lost.outcome)!!
        // The lost rule sets stage and status and copies the reason answer. It has no
        // create_follow_up, so no follow-up results.
        assertEquals(listOf("lost", "lost", "Too dear"), listOf(lostRoute.stageKey, lostRoute.status, lostRoute.lostReason))
        assertNull(lostRoute.followUp)
    }

    @Test
    fun buildSubmissionMapsCoreDataGeoAndConsent() {
        val geo = GeoPoint(lat = -1.28, lng = 36.82, accuracy = 5.0)
        // clientIdFactory fixes the generated id, so leadRef can be checked as temp_l_1.
        // occurredAt becomes the lead's createdAt.
        val captured = FormEngine.buildSubmission(
            form, schema, resolve(hot), geo, consentGiven = true, deviceId = "dev-1",
            occurredAt = "2025-01-01T10:00:00Z", clientIdFactory = { "temp_l_1" },
        )
        val lead = captured.lead
        assertEquals(listOf("Jane Wanjiru", "+254712345678", "jane@acme.co.ke", "Acme"),
            listOf(lead.name, lead.phone, lead.email, lead.company))
        // The lead's source is form_agent even though the answers hold a source of hot-lead, which
        // stays in lead.data.
        assertEquals(listOf("open", "form_agent", "2025-01-01T10:00:00Z"), listOf(lead.status, lead.source, lead.createdAt))
        assertEquals(17.5, num(lead.data!!["total"])!!, 0.0)
        assertEquals("hot-lead", FormJson.string(lead.data!!["source"]))
        assertEquals(listOf(3L, 7L, 2L), listOf(lead.pipelineId, lead.formId, lead.formVersion?.toLong()))
        assertEquals(listOf("expo"), lead.tags)
        assertEquals(geo, lead.geo)
        assertEquals(geo, captured.submission.geo)
        // Consent lands in three places: the lead's marketing flag, the submission and the capture
        // result.
        assertTrue(lead.consentMarketing && captured.submission.consent && captured.consent)
        assertEquals("temp_l_1", captured.submission.leadRef)
        assertEquals(captured.clientId, captured.submission.clientId)
        assertEquals("Acme", FormJson.string(captured.core["company"]))
        // buildSubmission runs routing itself and reaches the same qualified stage as applyRouting
        // above.
        assertEquals("qualified", captured.routing?.stageKey)
    }
}
