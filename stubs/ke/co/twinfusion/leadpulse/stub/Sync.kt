/* Part of the stand-in for the LeadPulse backend, for tests and local runs (see StubServer.kt). */
package ke.co.twinfusion.leadpulse.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Who makes a call: a user, in one workspace, from one device. */
class Caller(val userId: Long, val tenant: Long, val deviceId: String?)

/** A mutation the server refuses; [code] is one the app's MutationResult knows. */
class Rejection(val code: String, message: String) : Exception(message)

/**
 * sync/pull and sync/push over the [Store]: pages of changes since a watermark, and the
 * create / update / delete / complete mutations for leads, activities, follow_ups and submissions.
 */
class Sync(private val store: Store) {

    // region — pull

    /** One page of changes since [sinceSec] (null: everything), after [cursor], at most [limit] rows. */
    fun pull(caller: Caller, sinceSec: Long?, limit: Int, cursor: String?): JsonObject {
        val after = cursor?.let { it.removePrefix("seq:").toLongOrNull() ?: throw HttpError(422, "validation_failed", "Bad cursor", mapOf("cursor" to "Not a cursor this server issued.")) } ?: 0L
        val sinceMs = sinceSec?.let { it * 1000 }
        val nowSec = store.now() / 1000
        val changed = PULL_TABLES.flatMap { store.visible(it, caller.tenant) }
            .filter { it.seq > after }
            .filter { if (sinceMs == null) !it.deleted else it.updatedMs >= sinceMs }
            .sortedBy { it.seq }
        val page = changed.take(limit)
        val hasMore = changed.size > page.size
        return buildJsonObject {
            put("ok", true)
            put("timestamp", nowSec)
            put("server_time", iso(nowSec * 1000))
            put("since", sinceSec?.let(::JsonPrimitive) ?: JsonNull)
            putJsonObject("data") {
                for (table in PULL_TABLES) {
                    val rows = page.filter { it.table == table }
                    putJsonObject(table) {
                        put("created", JsonArray(rows.filter { !it.deleted && isCreated(it, sinceMs) }.map(Row::json)))
                        put("updated", JsonArray(rows.filter { !it.deleted && !isCreated(it, sinceMs) }.map(Row::json)))
                        put("deleted", JsonArray(rows.filter { it.deleted }.map { JsonPrimitive(deletedKey(it)) }))
                    }
                }
            }
            put("has_more", hasMore)
            put("next_cursor", if (hasMore) JsonPrimitive("seq:${page.last().seq}") else JsonNull)
            putJsonObject("counts") {
                for (table in PULL_TABLES) {
                    val rows = page.filter { it.table == table }
                    putJsonObject(table) {
                        put("created", rows.count { !it.deleted && isCreated(it, sinceMs) })
                        put("updated", rows.count { !it.deleted && !isCreated(it, sinceMs) })
                        put("deleted", rows.count { it.deleted })
                    }
                }
            }
        }
    }

    private fun isCreated(row: Row, sinceMs: Long?) = sinceMs == null || row.createdMs >= sinceMs

    /** Deleted rows are named by uuid, except the id-keyed pipelines, stages and territories. */
    private fun deletedKey(row: Row): String = row.uuid ?: row.id.toString()

    // endregion

    // region — push

    fun push(caller: Caller, body: JsonObject): JsonObject {
        val mutations = body["mutations"] as? JsonArray
            ?: throw HttpError(422, "validation_failed", "The mutations list is required", mapOf("mutations" to "Required."))
        if (mutations.size > MAX_MUTATIONS) throw HttpError(413, "too_large", "At most $MAX_MUTATIONS mutations per push")
        val seen = HashSet<String>()
        val results = ArrayList<JsonObject>()
        val idMappings = LinkedHashMap<String, String>()
        for (element in mutations) {
            val m = element as? JsonObject ?: JsonObject(emptyMap())
            val mutationId = m.str("mutation_id").orEmpty()
            val key = caller.tenant to mutationId
            val result = when {
                mutationId.isEmpty() -> rejected(m, Rejection("validation_failed", "mutation_id is required"))
                !seen.add(mutationId) -> rejected(m, Rejection("duplicate_mutation_id", "This mutation id came twice in one push"))
                store.results[key] != null -> JsonObject(store.results.getValue(key) + ("replayed" to JsonPrimitive(true)))
                else -> try {
                    apply(caller, m).also { store.results[key] = it }
                } catch (e: Rejection) {
                    rejected(m, e)
                }
            }
            results += result
            val clientId = result.str("client_id")
            val uuid = result.str("uuid")
            if (clientId != null && uuid != null && m.str("action") == "create") idMappings[clientId] = uuid
        }
        return buildJsonObject {
            put("processed", results.size)
            put("applied", results.count { it.str("status") == "applied" })
            put("conflicts", results.count { it.str("status") == "conflict" })
            put("rejected", results.count { it.str("status") == "rejected" })
            put("results", JsonArray(results))
            putJsonObject("id_mappings") { idMappings.forEach { (k, v) -> put(k, v) } }
            put("server_time", iso(store.now()))
        }
    }

    private fun apply(caller: Caller, m: JsonObject): JsonObject {
        val table = m.str("table").orEmpty()
        val action = m.str("action").orEmpty()
        if (table == "media") throw Rejection("unsupported_table", "Media travels through media/presign, not sync/push")
        if (table !in PUSH_TABLES) throw Rejection("invalid_table", "Unknown table '$table'")
        val data = m["data"] as? JsonObject ?: JsonObject(emptyMap())
        return when (action) {
            "create" -> create(caller, table, m.str("client_id"), data, m.str("mutation_id")!!)
            "update", "complete", "delete" -> {
                if (action == "complete" && table != "follow_ups") throw Rejection("invalid_action", "Only follow_ups can be completed")
                if (action != "delete" && table == "submissions") throw Rejection("unsupported_action", "Submissions are create-only")
                val row = target(caller, table, m)
                when (action) {
                    "delete" -> delete(caller, row, m.str("mutation_id")!!)
                    else -> change(caller, row, changesFor(caller, row, action, data), m, action == "complete" && data.bool("log_activity") == true)
                }
            }
            else -> throw Rejection("invalid_action", "Unknown action '$action'")
        }
    }

    /** The record an update / delete / complete names, by uuid or else by the client id it was created with. */
    private fun target(caller: Caller, table: String, m: JsonObject): Row {
        val uuid = m.str("uuid")
        val clientId = m.str("client_id")
        val row = uuid?.let { store.find(table, caller.tenant, it) }
            ?: clientId?.let { store.findByClientId(table, caller.tenant, it) }
        if (row == null || (row.deleted && m.str("action") != "delete")) {
            throw Rejection("not_found", "No ${NAMES.getValue(table)} ${uuid ?: clientId ?: "(no uuid or client_id given)"} in this workspace")
        }
        return row
    }

    /** Create a record of [table] from [data], acting as [caller]. Also used to load the seed. */
    fun create(caller: Caller, table: String, clientId: String?, data: JsonObject, mutationId: String): JsonObject {
        val accepted = data.keys.filter { it in FIELDS.getValue(table) }.toSet()
        clientId?.let { store.findByClientId(table, caller.tenant, it) }?.let { return applied(mutationId, it, accepted) }
        val now = store.now()
        val fields = LinkedHashMap<String, JsonElement>()
        clientId?.let { fields["client_id"] = JsonPrimitive(it) }
        fields += validated(caller, table, data, creating = true)
        fields["device_id"] = caller.deviceId?.let(::JsonPrimitive) ?: JsonNull
        var parent: Row? = null
        when (table) {
            "leads" -> {
                fields.putIfAbsent("priority", JsonPrimitive("normal"))
                fields.putIfAbsent("assigned_to", JsonPrimitive(caller.userId))
                fields["assigned_at"] = JsonPrimitive(iso(now))
                fields["created_by"] = JsonPrimitive(caller.userId)
                fields["updated_by"] = JsonPrimitive(caller.userId)
                fields["consent_marketing"] = JsonPrimitive(data.bool("consent_marketing") ?: false)
                fields["activities_count"] = JsonPrimitive(0)
                fields += stageFields(caller.tenant, fields, null, now)
                territoryOf(caller.tenant, fields["geo"])?.let { fields["territory_id"] = JsonPrimitive(it) }
            }
            "activities" -> {
                parent = lead(caller, data)
                fields += leadLink(parent)
                fields["user_id"] = JsonPrimitive(caller.userId)
                fields.putIfAbsent("type", JsonPrimitive("note"))
                fields.putIfAbsent("occurred_at", JsonPrimitive(iso(now)))
            }
            "follow_ups" -> {
                parent = lead(caller, data)
                fields += leadLink(parent)
                fields["created_by"] = JsonPrimitive(caller.userId)
                fields.putIfAbsent("assigned_to", JsonPrimitive(caller.userId))
                fields.putIfAbsent("priority", JsonPrimitive("normal"))
                fields.putIfAbsent("status", JsonPrimitive("pending"))
            }
            "submissions" -> {
                parent = lead(caller, data)
                fields += leadLink(parent)
                fields["user_id"] = JsonPrimitive(caller.userId)
                fields.putIfAbsent("occurred_at", JsonPrimitive(iso(now)))
            }
        }
        val row = store.insert(table, caller.tenant, fields, time = now)
        if (table == "leads") store.update(row, mapOf("reference" to JsonPrimitive("LP-%05d".format(row.id))), now)
        if (table == "submissions") {
            val form = store.findById("forms", caller.tenant, row.long("form_id")!!)!!
            store.update(form, mapOf("submissions_count" to JsonPrimitive((form.long("submissions_count") ?: 0) + 1)))
        }
        parent?.let { refreshLead(it) }
        return applied(mutationId, row, accepted)
    }

    /** The field changes an update or complete asks for, validated. */
    private fun changesFor(caller: Caller, row: Row, action: String, data: JsonObject): Map<String, JsonElement> {
        val now = iso(store.now())
        val changes = LinkedHashMap(validated(caller, row.table, data, creating = false))
        if (action == "complete") {
            changes["status"] = JsonPrimitive("done")
            changes["completed_at"] = JsonPrimitive(now)
        } else if (row.table == "follow_ups" && (changes["status"] as? JsonPrimitive)?.content == "done") {
            changes.putIfAbsent("completed_at", JsonPrimitive(now))
        }
        return changes
    }

    /**
     * Apply [changes] to [row]. A field that another device changed after the mutation's
     * `base_updated_at` is a conflict when the client wants a different value: the server's value
     * stays, the rest is applied, and the answer carries the conflicts and the server's record. A
     * field that the calling device changed last is its own earlier edit, never a conflict.
     */
    private fun change(caller: Caller, row: Row, changes: Map<String, JsonElement>, m: JsonObject, logActivity: Boolean): JsonObject {
        val baseMs = parseTime(m.str("base_updated_at"))
        val conflicts = changes.filter { (k, v) ->
            baseMs != null && (row.fieldTimes[k] ?: 0L) > baseMs && row.fields[k] != v &&
                (caller.deviceId == null || row.fieldDevices[k] != caller.deviceId)
        }
        val applied = changes - conflicts.keys
        val now = store.now()
        val derived = HashMap<String, JsonElement>(applied)
        if (row.table == "leads") {
            derived["updated_by"] = JsonPrimitive(caller.userId)
            if ("assigned_to" in applied) derived["assigned_at"] = JsonPrimitive(iso(now))
            if ("stage_id" in applied) derived += stageFields(caller.tenant, derived, row, now)
            if ("geo" in applied) territoryOf(caller.tenant, applied["geo"])?.let { derived["territory_id"] = JsonPrimitive(it) }
        }
        store.update(row, derived, now, caller.deviceId)
        var activity: Row? = null
        if (logActivity && "status" in applied) {
            val lead = row.long("lead_id")?.let { store.findById("leads", caller.tenant, it) }
            val type = row.str("type")?.takeIf { it in ACTIVITY_TYPES } ?: "call"
            activity = store.insert("activities", caller.tenant, buildMap {
                put("lead_id", JsonPrimitive(row.long("lead_id")))
                put("lead_uuid", JsonPrimitive(lead?.uuid))
                put("user_id", JsonPrimitive(caller.userId))
                put("type", JsonPrimitive(type))
                put("subject", JsonPrimitive(row.str("title")))
                row["outcome"]?.let { put("outcome", it) }
                row["notes"]?.let { put("body", it) }
                row["geo"]?.let { put("geo", it) }
                put("follow_up_id", JsonPrimitive(row.id))
                put("occurred_at", JsonPrimitive(iso(now)))
                put("device_id", caller.deviceId?.let(::JsonPrimitive) ?: JsonNull)
            }, time = now)
            store.update(row, mapOf("completed_activity_id" to JsonPrimitive(activity.id)), now)
        }
        parentOf(caller, row)?.let { refreshLead(it) }
        if (conflicts.isEmpty()) {
            val result = applied(m.str("mutation_id")!!, row, applied.keys)
            return if (activity == null) result else JsonObject(result + ("activity" to activity.json()))
        }
        return buildJsonObject {
            put("mutation_id", m.str("mutation_id"))
            put("status", "conflict")
            put("uuid", row.uuid)
            put("id", row.id)
            row.str("client_id")?.let { put("client_id", it) }
            row.str("reference")?.let { put("reference", it) }
            put("conflict", "field_conflict")
            putJsonArray("applied_fields") { applied.keys.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("conflicts") {
                conflicts.forEach { (field, clientValue) ->
                    addJsonObject {
                        put("field", field)
                        put("server_value", row.fields[field] ?: JsonNull)
                        put("client_value", clientValue)
                        put("server_updated_at", iso(row.fieldTimes.getValue(field)))
                    }
                }
            }
            put("server_record", row.json())
            activity?.let { put("activity", it.json()) }
        }
    }

    private fun delete(caller: Caller, row: Row, mutationId: String): JsonObject {
        if (!row.deleted) store.softDelete(row)
        parentOf(caller, row)?.let { refreshLead(it) }
        return JsonObject(applied(mutationId, row, emptySet()) + ("deleted" to JsonPrimitive(true)))
    }

    private fun applied(mutationId: String, row: Row, fields: Set<String>): JsonObject = buildJsonObject {
        put("mutation_id", mutationId)
        put("status", "applied")
        put("uuid", row.uuid)
        put("id", row.id)
        row.str("client_id")?.let { put("client_id", it) }
        row.str("reference")?.let { put("reference", it) }
        put("deleted", row.deleted)
        put("replayed", false)
        putJsonArray("applied_fields") { fields.forEach { add(JsonPrimitive(it)) } }
        put("record", row.json())
    }

    private fun rejected(m: JsonObject, e: Rejection): JsonObject = buildJsonObject {
        put("mutation_id", m.str("mutation_id").orEmpty())
        put("status", "rejected")
        m.str("uuid")?.let { put("uuid", it) }
        m.str("client_id")?.let { put("client_id", it) }
        putJsonObject("error") {
            put("code", e.code)
            put("message", e.message)
        }
    }

    // endregion

    // region — fields, references and derived values

    /**
     * The fields of [data] that [table] stores, checked. A create must carry the required ones;
     * an update only what it changes. Bad values reject the mutation as `validation_failed`.
     */
    private fun validated(caller: Caller, table: String, data: JsonObject, creating: Boolean): Map<String, JsonElement> {
        val fields = data.filterKeys { it in FIELDS.getValue(table) }.toMutableMap()
        fun fail(field: String, why: String): Nothing = throw Rejection("validation_failed", "$field: $why")
        fun text(key: String) = (fields[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()
        when (table) {
            "leads" -> {
                val named = listOf("name", "phone", "email", "company").any { !text(it).isNullOrEmpty() }
                if (creating && !named) fail("name", "a lead needs a name, phone, email or company")
                if ("name" in fields && !creating && text("name").isNullOrEmpty()) fail("name", "cannot be blank")
                text("email")?.takeIf { it.isNotEmpty() && !EMAIL.matches(it) }?.let { fail("email", "'$it' is not an email address") }
                text("priority")?.let { if (it !in PRIORITIES) fail("priority", "must be one of $PRIORITIES") }
                fields["stage_id"]?.takeIf { it !is JsonNull }?.let {
                    val stage = data.long("stage_id")?.let { id -> store.findById("stages", caller.tenant, id) }
                    if (stage == null || stage.deleted) fail("stage_id", "no such stage in this workspace")
                    val pipeline = data.long("pipeline_id")
                    if (pipeline != null && pipeline != stage.long("pipeline_id")) fail("stage_id", "stage is not in pipeline $pipeline")
                }
                data.long("pipeline_id")?.let { if (store.findById("pipelines", caller.tenant, it) == null) fail("pipeline_id", "no such pipeline") }
                data.long("form_id")?.let { if (store.findById("forms", caller.tenant, it) == null) fail("form_id", "no such form") }
                if ("value" in fields && fields["value"] !is JsonNull && text("value")?.toDoubleOrNull() == null) fail("value", "must be a number")
            }
            "activities" -> {
                text("type")?.let { if (it.isEmpty()) fail("type", "cannot be blank") }
                text("occurred_at")?.let { if (parseTime(it) == null) fail("occurred_at", "not a date-time") }
            }
            "follow_ups" -> {
                if (creating && text("title").isNullOrEmpty()) fail("title", "is required")
                if (creating && text("due_at") == null) fail("due_at", "is required")
                listOf("due_at", "reminder_at", "completed_at").forEach { key -> text(key)?.let { if (parseTime(it) == null) fail(key, "not a date-time") } }
                text("status")?.let { if (it !in FOLLOW_UP_STATUSES) fail("status", "must be one of $FOLLOW_UP_STATUSES") }
            }
            "submissions" -> {
                val form = data.long("form_id")?.let { store.findById("forms", caller.tenant, it) }
                    ?: fail("form_id", "no such form in this workspace")
                if (data["data"] !is JsonObject) fail("data", "the answers are required")
                val consent = form["schema"]?.let { (it as? JsonObject)?.get("settings") as? JsonObject }?.get("consent") as? JsonObject
                if (consent?.bool("enabled") == true && consent.bool("required") != false && data.bool("consent") != true) {
                    fail("consent", "this form needs the customer's consent")
                }
            }
        }
        fields["assigned_to"]?.takeIf { it !is JsonNull }?.let {
            val user = data.long("assigned_to")
            if (user == null || !store.isMember(user, caller.tenant)) fail("assigned_to", "not a user of this workspace")
        }
        return fields
    }

    /** The lead a child record names: `lead_uuid`, `lead_id`, or `lead_ref` (a client id, or a uuid). */
    private fun lead(caller: Caller, data: JsonObject): Row {
        val t = caller.tenant
        data.str("lead_uuid")?.let { return live(store.find("leads", t, it), "lead $it") }
        data.long("lead_id")?.let { return live(store.findById("leads", t, it), "lead $it") }
        data.str("lead_ref")?.let { ref ->
            val lead = store.findByClientId("leads", t, ref) ?: store.find("leads", t, ref)
                ?: throw Rejection("dependency_pending", "Lead $ref has not reached the server yet")
            return live(lead, "lead $ref")
        }
        throw Rejection("validation_failed", "lead_uuid or lead_ref is required")
    }

    private fun live(row: Row?, what: String): Row =
        row?.takeIf { !it.deleted } ?: throw Rejection("not_found", "No $what in this workspace")

    private fun leadLink(lead: Row): Map<String, JsonElement> =
        mapOf("lead_id" to JsonPrimitive(lead.id), "lead_uuid" to JsonPrimitive(lead.uuid))

    private fun parentOf(caller: Caller, row: Row): Row? =
        if (row.table == "leads") null else row.long("lead_id")?.let { store.findById("leads", caller.tenant, it) }

    /**
     * Stage, pipeline and the status that follows from the stage's kind, for a new lead or one
     * moving stage. A lead without a stage starts in its pipeline's (or the default pipeline's) first stage.
     */
    private fun stageFields(tenant: Long, fields: Map<String, JsonElement>, old: Row?, now: Long): Map<String, JsonElement> {
        val stages = store.visible("stages", tenant).filter { !it.deleted }.sortedBy { it.long("position") ?: 0 }
        val pipelineId = (fields["pipeline_id"] as? JsonPrimitive)?.content?.toLongOrNull()
            ?: store.visible("pipelines", tenant).filter { !it.deleted }.sortedByDescending { it.str("is_default") == "true" }.firstOrNull()?.id
        val stage = (fields["stage_id"] as? JsonPrimitive)?.content?.toLongOrNull()?.let { id -> stages.firstOrNull { it.id == id } }
            ?: stages.firstOrNull { it.long("pipeline_id") == pipelineId }
            ?: return emptyMap()
        val kind = stage.str("kind") ?: "open"
        val oldStatus = old?.str("status")
        val status = when {
            kind == "won" || kind == "lost" -> kind
            old == null -> stage.str("status_map") ?: "new"
            oldStatus == "won" || oldStatus == "lost" -> stage.str("status_map") ?: "contacted"
            else -> stage.str("status_map") ?: oldStatus ?: "new"
        }
        return mapOf(
            "pipeline_id" to JsonPrimitive(stage.long("pipeline_id")),
            "stage_id" to JsonPrimitive(stage.id),
            "status" to JsonPrimitive(status),
            "stage_entered_at" to JsonPrimitive(iso(now)),
            "closed_at" to if (kind == "open") JsonNull else JsonPrimitive(iso(now)),
        )
    }

    /** The territory whose polygon holds [geo] (ray casting over `[lat, lng]` points), if any. */
    private fun territoryOf(tenant: Long, geo: JsonElement?): Long? {
        val point = geo as? JsonObject ?: return null
        val lat = point.str("lat")?.toDoubleOrNull() ?: return null
        val lng = point.str("lng")?.toDoubleOrNull() ?: return null
        return store.visible("territories", tenant).filter { !it.deleted }.firstOrNull { t ->
            val poly = (t["polygon"] as? JsonArray)?.map { p -> (p as JsonArray).map { (it as JsonPrimitive).content.toDouble() } }.orEmpty()
            var inside = false
            for (i in poly.indices) {
                val (aLat, aLng) = poly[i]
                val (bLat, bLng) = poly[(i + poly.size - 1) % poly.size]
                if ((aLng > lng) != (bLng > lng) && lat < (bLat - aLat) * (lng - aLng) / (bLng - aLng) + aLat) inside = !inside
            }
            inside
        }?.id
    }

    /** Recompute a lead's activity and follow-up summary fields from its live children. */
    private fun refreshLead(lead: Row) {
        val activities = store.table("activities").filter { it.tenant == lead.tenant && it.long("lead_id") == lead.id && !it.deleted }
            .sortedBy { parseTime(it.str("occurred_at")) ?: it.createdMs }
        val nextDue = store.table("follow_ups")
            .filter { it.tenant == lead.tenant && it.long("lead_id") == lead.id && !it.deleted && it.str("status") == "pending" }
            .mapNotNull { it.str("due_at") }.minByOrNull { parseTime(it)!! }
        store.update(lead, mapOf(
            "activities_count" to JsonPrimitive(activities.size),
            "first_contacted_at" to (activities.firstOrNull()?.get("occurred_at") ?: JsonNull),
            "last_activity_at" to (activities.lastOrNull()?.get("occurred_at") ?: JsonNull),
            "last_activity_type" to (activities.lastOrNull()?.get("type") ?: JsonNull),
            "next_follow_up_at" to (nextDue?.let(::JsonPrimitive) ?: JsonNull),
        ))
    }

    // endregion

    companion object {
        const val MAX_MUTATIONS = 200
        val PULL_TABLES = listOf("forms", "pipelines", "stages", "users", "territories", "leads", "activities", "follow_ups", "media")
        val PUSH_TABLES = setOf("leads", "activities", "follow_ups", "submissions")
        private val NAMES = mapOf("leads" to "lead", "activities" to "activity", "follow_ups" to "follow-up", "submissions" to "submission")
        val PRIORITIES = setOf("low", "normal", "high", "urgent")
        val FOLLOW_UP_STATUSES = setOf("pending", "done", "cancelled")
        val ACTIVITY_TYPES = setOf("call", "sms", "whatsapp", "email", "meeting", "visit", "note")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** The fields each pushable table takes from a mutation's `data` (the app's Lead / Activity / FollowUp names). */
        val FIELDS = mapOf(
            "leads" to setOf(
                "name", "phone", "email", "company", "job_title", "address", "city", "country", "stage_id", "pipeline_id",
                "priority", "value", "currency", "form_id", "form_version", "assigned_to", "source", "tags", "data", "geo",
                "lost_reason", "consent_marketing", "score",
            ),
            "activities" to setOf("type", "direction", "outcome", "subject", "body", "duration_minutes", "meta", "geo", "occurred_at"),
            "follow_ups" to setOf(
                "title", "type", "priority", "due_at", "duration_minutes", "reminder_at", "notes", "assigned_to", "geo",
                "status", "outcome", "completed_at",
            ),
            "submissions" to setOf("form_id", "form_version", "data", "consent", "geo", "occurred_at"),
        )
    }
}
