/*
 * Implements form capture on top of the local database held by DataGraph: it streams published
 * forms and single forms, saves captured submissions as leads, and looks up likely duplicate
 * leads. A submission goes through stage lookup, persistence through the form repository (which
 * returns the new lead's key), media attachment, routing status and an optional follow-up, in that
 * order, because each later step needs the lead key. The device id and user id state flows are
 * read at the moment of each call. A sync is requested only after a successful submit.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.domain.form.CapturedSubmission
import ke.co.twinfusion.leadpulse.domain.form.FormCapturePort
import ke.co.twinfusion.leadpulse.domain.form.RoutingResult
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.Lead

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Room-backed [FormCapturePort]: persists submissions through the
 * `FormRepository`, applies routing status to the created lead and
 * schedules routed follow-ups through the `FollowUpRepository`.
 */
class RoomFormCapturePort(
    private val data: DataGraph,
    private val deviceId: StateFlow<String>,
    /** Reads the current authenticated user id at submit time. */
    private val currentUserId: StateFlow<Long?>,
) : FormCapturePort {

    /**
     * Read from the graph on every access rather than cached.
     */
    private val db: LeadPulseDatabase get() = data.database

    override fun observeForms(): Flow<List<FormDefinition>> =
        data.formRepository.observePublished()

    override fun observeForm(formId: Long): Flow<FormDefinition?> =
        data.formRepository.observeForm(formId)

    /**
     * Any exception from any step becomes a failed Result instead of being thrown.
     */
    override suspend fun submit(submission: CapturedSubmission): Result<String> = runCatching {
        // 1. Resolve the routed stage so the lead is created in it.
        val routing = submission.routing
        // Null when there is no routing, no stage key, or no stage with that key.
        val stageId = resolveStageId(routing)

        // 2. Persist the submission; yields the key of the created lead.
        val leadKey = data.formRepository.submit(
            formId = submission.formId,
            formVersion = submission.formVersion,
            core = JsonObject(submission.core),
            answers = JsonObject(submission.answers),
            geo = submission.geo,
            consent = submission.consent,
            deviceId = deviceId.value,
            stageId = stageId,
            pipelineId = db.pipelineDao().defaultPipeline()?.id,
            tags = submission.lead.tags,
        )

        // 3. Attach any captured media to the new lead.
        if (submission.mediaClientIds.isNotEmpty()) {
            // Links the media items captured before submit, identified by client ids, to the new
            // lead.
            db.mediaDao().attachToLead(submission.mediaClientIds, leadKey)
        }

        // 4. Apply routing status and schedule any routed follow-up.
        if (routing != null) {
            applyRoutingStatus(leadKey, routing)

            routing.followUp?.let { spec ->
                val dueAt = parseDue(spec.dueDate, spec.dueTime)
                // An unparseable due date silently skips the follow-up.
                if (dueAt != null) {
                    // Minutes become milliseconds; for example, 30 minutes before a due time puts
                    // the reminder 1,800,000 ms earlier.
                    val remindAt = spec.reminderMinutesBefore?.let { dueAt - it * 60_000L }
                    // Only the "capturing_agent" rule assigns the follow-up; the id is null when
                    // nobody is signed in.
                    val assignee: Long? =
                        if (spec.assignTo == "capturing_agent") currentUserId.value else null
                    data.followUpRepository.schedule(
                        leadKey = leadKey,
                        title = spec.title,
                        dueAt = dueAt,
                        type = spec.type,
                        priority = spec.priority,
                        assignedTo = assignee,
                        reminderAt = remindAt,
                        geo = submission.geo,
                        deviceId = deviceId.value,
                    )
                }
            }
        }

        leadKey
    }.onSuccess { requestSync(data) }

    override suspend fun findDuplicates(probe: Map<String, String>): List<Lead> {
        // Keeps digits only and needs at least 7, so "+254 712-345678" becomes "254712345678".
        val phone = probe["phone"]?.filter { it.isDigit() }?.takeIf { it.length >= 7 }
        val name = probe["name"]?.trim()?.lowercase()?.takeIf { it.length >= 3 }
        // With neither usable key there is nothing to match on.
        if (phone == null && name == null) return emptyList()
        // Every candidate is loaded and filtered in memory; phones match by suffix, so a probe of
        // "712345678" matches a stored "+254712345678", and names must match exactly after trim
        // and lowercase.
        val candidates = db.leadDao().findAllForDuplicateCheck()
        val matches = candidates.filter { e ->
            (phone != null && (e.phoneE164 ?: e.phone)?.filter { it.isDigit() }?.endsWith(phone) == true) ||
                (name != null && e.name.trim().lowercase() == name)
        }.take(5)
        return matches.map { it.toDomain() }
    }

    private suspend fun resolveStageId(routing: RoutingResult?): Long? {
        if (routing == null) return null
        val stageKey = routing.stageKey ?: return null
        // The stage is looked up by key alone, regardless of pipeline.
        val stage = db.pipelineDao().findStageByKey(stageKey)
        return stage?.id
    }

    private suspend fun applyRoutingStatus(leadKey: String, routing: RoutingResult) {
        val status = routing.status ?: return
        val leadDao = db.leadDao()
        // A lead that cannot be found leaves nothing to update.
        val current = leadDao.findByKey(leadKey) ?: return
        // Update the status; the existing lost reason stays unless routing supplies one.
        val now = System.currentTimeMillis()
        val updated = current.copy(
            status = status,
            lostReason = routing.lostReason ?: current.lostReason,
            updatedAt = now,
        )
        leadDao.upsert(updated)
    }

    private fun parseDue(date: String, time: String): Long? = try {
        val d = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE)
        // A missing or invalid time falls back to 09:00, while an invalid date makes the whole
        // result null.
        val t = try { LocalTime.parse(time) } catch (_: Throwable) { LocalTime.of(9, 0) }
        // Interpreted in the device's default time zone.
        LocalDateTime.of(d, t)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    } catch (_: Throwable) { null }
}
