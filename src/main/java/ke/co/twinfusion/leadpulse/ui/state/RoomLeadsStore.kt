/*
 * RoomLeadsStore implements LeadsStore over the local database. Its read methods combine DAO flows
 * for leads, stages, users, the current user, form schemas and form names into UI models, and the
 * combining work is done by dedicated combiner and mapper objects. Schemas and form names are
 * shared as StateFlows in the given scope, so several lead screens can reuse one collection. Each
 * write is handed to a repository on data, and requestSync is called only after that call returns
 * normally. customFields and renderAnswer turn a lead's stored JSON answers into labelled display
 * strings.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt
import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormSchema
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [LeadsStore] backed by the local Room database.
 * Every write goes to the local DB first and then requests a sync.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RoomLeadsStore(
    private val data: DataGraph,
    private val scope: CoroutineScope,
    private val currentUserId: StateFlow<Long?>,
    private val deviceId: StateFlow<String>,
) : LeadsStore {

    /**
     * A getter, so every access reads data.database again rather than caching the instance.
     */
    internal val db: LeadPulseDatabase get() = data.database

    /**
     * Unlike schemas and formNames, this flow is not passed through stateIn, so each combine that
     * uses it collects it on its own.
     */
    private val stages = db.pipelineDao().observeStages()
    internal val users = db.userDao().observeAll()
    // Form templates are needed to label a lead's custom-field keys with their question text and
    // to render leads submitted from them. Shared while subscribed, kept for 30s after the last subscriber.
    private val schemas: StateFlow<Map<Long, FormSchema>> = SchemaFlow(db.formDao().observeAll())
        .stateIn(scope, SharingStarted.WhileSubscribed(30_000), emptyMap())
    /**
     * Maps form id to form name; observeLead uses it to fill formName and gives null when the lead
     * has no form or the id is missing.
     */
    internal val formNames: StateFlow<Map<Long, String>> = NameFlow(db.formDao().observeAll())
        .stateIn(scope, SharingStarted.WhileSubscribed(30_000), emptyMap())

    /**
     * Emits again whenever leads, stages, users or the current user change; LeadsCombiner(filter)
     * does the filtering and row mapping.
     */
    override fun observeLeads(filter: LeadFilter): Flow<List<LeadRow>> = combine(
        db.leadDao().observeAll(),
        stages,
        users,
        currentUserId,
        LeadsCombiner(filter),
    )

    /**
     * Emits null while the key matches no lead, so the detail screen can tell a missing lead from
     * a loading one.
     */
    override fun observeLead(leadKey: String): Flow<LeadDetailUi?> = combine(
        db.leadDao().observeByKey(leadKey),
        stages,
        users,
        schemas,
        formNames,
    ) { entity, stageList, userList, schemaMap, formNameMap ->
        if (entity == null) null else {
            // Lookup maps are rebuilt on every emission so toRow can resolve the stage and owner
            // by id.
            val stageById = stageList.associateBy { it.id }
            // Users are keyed by id in the same way, giving toRow the owner lookup for this
            // emission.
            val userById = userList.associateBy { it.id }
            // A lead with no formId looks up schema -1, so unless a schema has that id,
            // customFields gets null and falls back to humanised keys.
            LeadDetailUi(
                row = entity.toRow(stageById, userById),
                jobTitle = entity.jobTitle, address = entity.address, city = entity.city,
                country = entity.country, reference = entity.reference,
                formId = entity.formId, formName = entity.formId?.let { formNameMap[it] },
                null,
                consentMarketing = entity.consentMarketing, lostReason = entity.lostReason,
                customFields = customFields(entity, schemaMap[entity.formId ?: -1]),
            )
        }
    }

    /**
     * transformLatest cancels the running inner flow whenever the lead entity changes and restarts
     * it with the new entity.
     */
    override fun observeTimeline(leadKey: String): Flow<List<TimelineEntry>> =
        db.leadDao().observeByKey(leadKey).transformLatest { entity -> ObserveTimelineFlatMap(this@RoomLeadsStore)(this, entity) }

    override fun observeFollowUps(leadKey: String): Flow<List<FollowUpRow>> =
        db.leadDao().observeByKey(leadKey).transformLatest(FollowUpsFlatMapLatest(this))

    override fun observeMedia(leadKey: String): Flow<List<MediaRow>> =
        db.leadDao().observeByKey(leadKey).transformLatest { entity -> ObserveMediaFlatMap(this@RoomLeadsStore)(this, entity) }

    /**
     * Stages are remapped into picker options on each emission.
     */
    override fun observeStages(): Flow<List<StageOption>> = ObserveStagesMap(stages)

    override fun observeAssignees(): Flow<List<UserOption>> = AssigneesMapFlow(users)

    override fun observeTags(): Flow<List<String>> = data.leadRepository.observeTags()

    override fun observeSources(): Flow<List<String>> = data.leadRepository.observeSources()

    /**
     * For a Wednesday, previousOrSame(MONDAY) gives the Monday two days before; on a Monday it
     * gives that same day, at local midnight in zone.
     */
    override fun observeHomeSummary(): Flow<HomeSummary> {
        val weekStart = {
            LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(zone).toInstant().toEpochMilli()
        }
        // weekStart() is evaluated once here, so the activity count keeps the week boundary of
        // this call, while HomeSummaryCombiner gets the lambda itself.
        return combine(
            db.leadDao().observeAll(),
            db.followUpDao().observeAll(),
            currentUserId,
            db.activityDao().observeCountSince(weekStart()),
            HomeSummaryCombiner(weekStart),
        )
    }

    /**
     * Same inputs as observeLeads, with ObserveMyLeads(limit) choosing and capping the rows.
     */
    override fun observeMyLeads(limit: Int): Flow<List<LeadRow>> = combine(
        db.leadDao().observeAll(),
        stages,
        users,
        currentUserId,
        ObserveMyLeads(limit)::invoke,
    )

    /**
     * deviceId.value is read once at call time.
     */
    override suspend fun logActivity(leadKey: String, draft: ActivityDraft) {
        data.activityRepository.logActivity(
            leadKey = leadKey,
            type = draft.type, outcome = draft.outcome, subject = draft.subject, body = draft.body,
            direction = draft.direction, durationMinutes = draft.durationMinutes,
            occurredAt = draft.occurredAtMillis, geo = draft.geo, deviceId = deviceId.value,
        )
        // Runs only if logActivity returned; an exception from the repository skips the sync
        // request.
        requestSync(data)
    }

    override suspend fun changeStage(leadKey: String, stageId: Long, lostReason: String?, geo: GeoPoint?) {
        data.leadRepository.changeStage(leadKey, stageId, lostReason, geo)
        requestSync(data)
    }

    /**
     * assignedTo takes the current user at call time and can be null when no one is signed in.
     */
    override suspend fun scheduleFollowUp(leadKey: String, draft: FollowUpDraft) {
        data.followUpRepository.schedule(
            leadKey = leadKey,
            title = draft.title, dueAt = draft.dueAtMillis, type = draft.type, priority = draft.priority,
            notes = draft.notes, durationMinutes = draft.durationMinutes, reminderAt = draft.reminderAtMillis,
            assignedTo = currentUserId.value, geo = draft.geo, deviceId = deviceId.value,
        )
        requestSync(data)
    }

    /** The lead's captured custom answers, each linked to its question and rendered for display. */
    private fun customFields(entity: LeadEntity, schema: FormSchema?): List<CustomFieldValue> {
        // A lead without stored answers yields an empty list.
        val data = entity.data ?: return emptyList()
        // Entries that are JSON null or that render blank are dropped, so only answered fields are
        // shown.
        return data.entries.mapNotNull { (key, value) ->
            if (value is JsonNull) return@mapNotNull null
            // With no schema, or a key the schema lacks, field is null and the raw key is
            // humanised for the label.
            val field = schema?.field(key)
            val rendered = renderAnswer(value, field)
            if (rendered.isBlank()) null
            else CustomFieldValue(key, field?.label?.ifBlank { null } ?: key.humanise(), rendered, field?.rawType)
        }
    }

    /**
     * Turn any captured answer into a readable string without hiding anything:
     * - coded option keys (e.g. "high") become their label ("High") via the template;
     * - location objects become an address/area, then their coordinates,
     *   then their parts as "Label: value";
     * - arrays become comma-joined items; booleans become Yes/No.
     */
    private fun renderAnswer(value: JsonElement, field: FormField?): String = when (value) {
        is JsonNull -> ""
        is JsonPrimitive -> when {
            // The check compares content, so the string "true" also shows as Yes.
            value.content == "true" -> "Yes"
            value.content == "false" -> "No"
            // A blank option label falls back to the raw value; arrays pass this same field to
            // every item, and the trim removes separators left by blank items, so [null, "a"]
            // gives ", a" and then "a".
            field != null -> field.optionLabel(value.content).ifBlank { value.content }
            else -> value.content
        }
        is JsonArray -> value.joinToString(", ") { renderAnswer(it, field) }.trim(',', ' ')
        is JsonObject -> {
            // The elvis skips a missing, non-primitive or blank address_text, so area is used
            // before the coordinates.
            val address = (value["address_text"] as? JsonPrimitive)?.content?.ifBlank { null }
                ?: (value["area"] as? JsonPrimitive)?.content
            // The coordinates are taken as raw strings without parsing.
            val lat = (value["lat"] as? JsonPrimitive)?.content
            val lng = (value["lng"] as? JsonPrimitive)?.content
            when {
                !address.isNullOrBlank() -> address
                // Coordinates are shown only when both lat and lng are present; otherwise every
                // entry is listed with no field, so option keys inside stay uncoded.
                lat != null && lng != null -> "$lat, $lng"
                else -> value.entries.joinToString(", ") { (k, v) -> "${k.humanise()}: ${renderAnswer(v, null)}" }
            }
        }
    }
}
