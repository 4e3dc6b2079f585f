package ke.co.twinfusion.leadpulse.domain.form

import java.time.Instant
import java.util.UUID

import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.Submission

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stateless façade over the form subsystem: parsing, logic, validation,
 * mapping and routing.
 */
object FormEngine {

    /** Parse the schema of a form definition (or of none). */
    fun schemaOf(form: FormDefinition?): FormSchema = FormSchemaParser.parse(form?.schema)

    /**
     * Seed the working value map with defaults, then auto-GPS values, then
     * overlay any [prefill].
     */
    fun initialValues(
        schema: FormSchema,
        prefill: Map<String, JsonElement> = emptyMap(),
        geo: GeoPoint? = null,
    ): Map<String, JsonElement> {
        // Insertion order follows schema field order, with prefill-only keys appended after.
        val map = linkedMapOf<String, JsonElement>()
        // Defaults.
        schema.fields.forEach { f ->
            if (f.isDecorative) return@forEach
            // Empty defaults are skipped so the key stays absent and auto-GPS can still fill it.
            f.default?.let { d -> if (FormJson.isNotEmpty(d)) map[f.key] = d }
        }
        // Auto-capture GPS into every empty geolocation field when enabled.
        if (geo != null && schema.settings.gps.capture) {
            // Only keys still absent are filled, so a non-empty default beats the captured fix.
            schema.fields.filter { it.type == "geolocation" }.forEach { gp ->
                if (map[gp.key] == null) map[gp.key] = FormMapper.fromGeoPoint(geo)
            }
        }
        // Prefill wins over defaults and auto-captured GPS.
        map.putAll(prefill)
        // Prefill overwrites unconditionally, even with empty values.
        return map
    }

    fun resolve(schema: FormSchema, values: Map<String, JsonElement>): ResolvedForm =
        FormLogicEngine.resolve(schema, values)

    /** Validate the resolved values, together with the GPS fix, consent and media. */
    fun validate(
        schema: FormSchema,
        resolved: ResolvedForm,
        geo: GeoPoint?,
        consentGiven: Boolean,
        media: Map<String, MediaItem> = emptyMap(),
    ): FormValidationResult = FormValidator.validate(
        schema,
        resolved.values,
        resolved.outcome,
        geo,
        consentGiven,
        media,
    )

    /**
     * Pages that survive logic, in flow order, keeping only those with at
     * least one decorative or visible field.
     */
    fun visiblePages(schema: FormSchema, outcome: LogicOutcome): List<FormPage> =
        schema.pages.filter { page ->
            outcome.isPageVisible(page) &&
                page.fields.any { f -> f.isDecorative || outcome.isFieldVisible(f) }
        }

    /** Concrete, renderable fields on a page — decorative blocks and live fields. */
    fun visibleFields(page: FormPage, outcome: LogicOutcome): List<FormField> =
        page.fields.filter { f ->
            // Decorative blocks are always shown; ordinary fields only when live.
            // Fields of type `hidden` are never rendered.
            if (f.isDecorative) {
                true
            } else if (!outcome.isFieldVisible(f)) {
                // A schema-hidden field is dropped here unless a rule shows it.
                false
            } else {
                // A live field is rendered unless its type is `hidden`; a schema-hidden field
                // that a rule shows is rendered.
                f.type != "hidden"
            }
        }

    /** 0..1 progress across the page flow, for the wizard indicator. */
    fun progress(pages: List<FormPage>, index: Int): Float {
        // Avoids dividing by zero when logic hides every page.
        if (pages.isEmpty()) return 0f
        // For 3 pages, index 0 gives 0.333 and index 2 gives 1.0; the clamp keeps an out-of-range
        // index inside 0..1.
        return ((index + 1).toFloat() / pages.size.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Build the core [Lead] and the raw [Submission], both stamped with
     * client identifiers.
     */
    fun buildSubmission(
        form: FormDefinition,
        schema: FormSchema,
        resolved: ResolvedForm,
        geo: GeoPoint?,
        consentGiven: Boolean,
        deviceId: String?,
        assignedTo: Long? = null,
        existingLeadUuid: String? = null,
        occurredAt: String = Instant.now().toString(),
        clientIdFactory: () -> String = { newClientId("l") },
    ): CapturedSubmission {
        val values = resolved.values
        val outcome = resolved.outcome
        val core = FormMapper.coreColumns(schema, values, outcome)
        val data = FormMapper.dataMap(schema, values, outcome)
        // An explicit fix takes precedence over any geolocation field answer.
        val finalGeo = geo ?: FormMapper.geoFromFields(schema, values, outcome)
        val routing = applyRouting(schema, values, outcome)
        // Generated once and shared, so the submission's leadRef links it to this lead.
        val leadClientId = clientIdFactory()

        // Tags are the mapped tags followed by the form defaults; duplicates are kept. The
        // timestamps all share one occurredAt.
        val lead = Lead(
            clientId        = leadClientId,
            uuid            = existingLeadUuid,
            formId          = form.id,
            formVersion     = form.version,
            pipelineId      = form.pipelineId,
            status          = routing?.status ?: "new",
            name            = FormJson.string(core["name"]).orEmpty(),
            email           = FormJson.string(core["email"]),
            phone           = FormJson.string(core["phone"]),
            company         = FormJson.string(core["company"]),
            jobTitle        = FormJson.string(core["job_title"]),
            address         = FormJson.string(core["address"]),
            city            = FormJson.string(core["city"]),
            data            = JsonObject(data),
            source          = "form_agent",
            priority        = FormJson.string(core["priority"]) ?: "normal",
            value           = FormJson.double(core["value"]),
            tags            = FormJson.stringList(core["tags"]) + form.defaultTags,
            assignedTo      = assignedTo,
            lostReason      = routing?.lostReason,
            consentMarketing = consentGiven,
            geo             = finalGeo,
            deviceId        = deviceId,
            createdAt       = occurredAt,
            updatedAt       = occurredAt,
        )
        // The submission id uses its own "s" prefix and does not go through clientIdFactory.
        val submission = Submission(
            clientId        = newClientId("s"),
            formId          = form.id,
            formVersion     = form.version,
            leadUuid        = existingLeadUuid,
            leadRef         = leadClientId,
            answers         = data,
            core            = core,
            geo             = finalGeo,
            consent         = consentGiven,
            occurredAt      = occurredAt,
            deviceId        = deviceId,
            createdAt       = occurredAt,
        )
        return CapturedSubmission(
            clientId = submission.clientId,
            leadClientId = leadClientId,
            formId = form.id,
            formVersion = form.version,
            lead = lead,
            submission = submission,
            answers = data,
            core = core,
            geo = finalGeo,
            consent = consentGiven,
            mediaClientIds = FormMapper.mediaClientIds(schema, values, outcome),
            routing = routing,
            occurredAt = occurredAt,
        )
    }

    /**
     * Category routing: the value of the routing field picks a rule, which
     * yields the stage, lifecycle status, loss reason and an optional
     * follow-up. Returns null when routing is off, the field is hidden or
     * no category was chosen.
     */
    fun applyRouting(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome = LogicOutcome.NONE,
    ): RoutingResult? {
        val routing = schema.settings.categoryRouting ?: return null
        // A missing routing field yields null here, not false, so routing still runs; only a field
        // that logic hides switches routing off.
        if (schema.field(routing.field)?.let(outcome::isFieldVisible) == false) return null
        // A blank string counts as no category chosen.
        val category = FormJson.string(values[routing.field])?.ifBlank { null } ?: return null
        // An unknown category still returns a result carrying the category, but stage, status,
        // loss reason and follow-up stay null, so the lead status falls back to "new".
        val rule = routing.rules[category] ?: return RoutingResult(
            categoryValue = category,
            stageKey = null,
            status = null,
            lostReason = null,
            followUp = null,
        )
        val lostReason = rule.lostReasonFrom?.let { key ->
            FormJson.string(values[key])?.ifBlank { null }
        }
        // No follow-up is produced without a non-blank due value, even when the rule defines one.
        val followUp = rule.createFollowUp?.let { spec ->
            val due = spec.dueFrom
                ?.let { FormJson.string(values[it])?.ifBlank { null } }
                ?: return@let null
            // With no type source the key is "", which normally misses both maps and gives "call"
            // and "Follow up".
            val typeKey = spec.typeFrom
                ?.let { FormJson.string(values[it]) }
                .orEmpty()
            val followUpType = spec.typeMap[typeKey] ?: "call"
            // The name comes straight from the mapped value, whether or not its field is visible;
            // a blank name leaves the bare base title, else "Follow up — <name>".
            val customerName = schema.mapping["name"]
                ?.let { FormJson.string(values[it]) }
                ?.takeIf { it.isNotBlank() }
            val baseTitle = spec.titleMap[typeKey] ?: "Follow up"
            RoutingFollowUpResult(
                dueDate = due,
                dueTime = spec.dueTime,
                type = followUpType,
                title = if (customerName == null) baseTitle else "$baseTitle — $customerName",
                priority = spec.priority,
                reminderMinutesBefore = spec.reminderMinutesBefore,
                assignTo = spec.assignTo,
            )
        }
        return RoutingResult(
            categoryValue = category,
            stageKey = rule.stageKey,
            status = rule.status,
            lostReason = lostReason,
            followUp = followUp,
        )
    }

    /** Temporary client identifier: "temp_", the prefix, and 20 hex digits of a random UUID. */
    fun newClientId(prefix: String): String = "temp_${prefix}_${UUID.randomUUID().toString().replace("-", "").take(20)}"
}
