/*
 * Reads form definitions from the local database as domain models and records form submissions
 * offline-first. Each submission is written as a pending SubmissionEntity together with an outbox
 * CREATE mutation for the "submissions" table inside one Room transaction, so the local row and
 * its queued sync entry are stored together or not at all. submit first creates a lead through
 * LeadRepository from the core fields and links the submission to the returned reference.
 * submitForExistingLead instead looks up an existing lead and links to its uuid when it has one,
 * otherwise to its local id.
 */
package ke.co.twinfusion.leadpulse.data.repo

import androidx.room.withTransaction
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.local.entity.SubmissionEntity
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Dynamic forms + submissions. */
class FormRepository(
    private val db: LeadPulseDatabase,
    private val outbox: Outbox,
    private val leads: LeadRepository,
) {
    fun observePublished(): Flow<List<FormDefinition>> =
        db.formDao().observePublished().map { list -> list.map { it.toDomain() } }

    fun observeAll(): Flow<List<FormDefinition>> =
        db.formDao().observeAll().map { list -> list.map { it.toDomain() } }

    /**
     * Emits null while no form with this id exists, and each mapped form as the row changes.
     */
    fun observeForm(formId: Long): Flow<FormDefinition?> =
        db.formDao().observeById(formId).map { it?.toDomain() }

    suspend fun findForm(formId: Long): FormDefinition? =
        db.formDao().findById(formId)?.toDomain()

    fun observePendingSubmissionCount(): Flow<Int> = db.submissionDao().observePendingCount()

    /** Submit a published form. Creates a lead from core fields + stores the submission (offline-first). */
    suspend fun submit(
        formId: Long,
        formVersion: Int,
        core: JsonObject,
        answers: JsonObject,
        geo: GeoPoint?,
        consent: Boolean,
        deviceId: String,
        stageId: Long? = null,
        pipelineId: Long? = null,
        tags: List<String> = emptyList(),
    ): String {
        // str treats blank, JSON null and non-primitive values as missing, so core {"name":"
        // ","full_name":"Ann"} gives "Ann".
        val name = core.str("name") ?: core.str("full_name") ?: "Untitled capture"
        // The lead is created before, and outside, the transaction below. Its returned reference
        // becomes both the entity's leadLocalId and the payload's lead_ref.
        val leadRef = leads.createLead(
            name = name,
            phone = core.str("phone"),
            email = core.str("email"),
            company = core.str("company"),
            address = core.str("address") ?: geo?.addressText,
            stageId = stageId,
            pipelineId = pipelineId,
            priority = core.str("priority") ?: "normal",
            value = FormJson.double(core["value"]),
            tags = tags,
            formId = formId,
            formVersion = formVersion,
            data = answers,
            source = "form_agent",
            geo = geo,
            deviceId = deviceId,
        )
        // One id serves as the entity's clientId and localId and as the outbox clientId and
        // recordLocalId, which ties the stored row to its queued mutation.
        val clientId = Outbox.newClientId("s")
        // This ISO time is sent as occurred_at and used as the outbox timestamp, while the entity
        // keeps its own epoch-millis occurredAt.
        val now = Converters.nowIso()
        val submission = SubmissionEntity(
            clientId = clientId, localId = clientId, formId = formId, formVersion = formVersion,
            leadLocalId = leadRef, answers = answers, core = core, geo = geo,
            consent = consent, occurredAt = System.currentTimeMillis(), deviceId = deviceId,
            pendingSync = true,
        )
        // The payload carries answers but not core, which is kept only on the local entity. The
        // geo key is left out entirely when geo is null.
        val submissionPayload = buildJsonObject {
            put("lead_ref", leadRef)
            put("form_id", formId)
            put("form_version", formVersion)
            put("data", answers)
            put("consent", consent)
            geo?.let { put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), it)) }
            put("occurred_at", now)
        }
        // The upsert and the enqueue commit together, so a submission row never exists without its
        // queued mutation, and a queued mutation never exists without its row.
        db.withTransaction {
            db.submissionDao().upsert(submission)
            outbox.enqueue(
                table = "submissions",
                action = MutationAction.CREATE,
                clientId = clientId,
                payload = submissionPayload,
                recordLocalId = clientId,
                timestampIso = now,
            )
        }
        // Returns the lead reference, whereas submitForExistingLead returns the submission's
        // clientId.
        return leadRef
    }

    /**
     * Capture a form submission for the lead found by [leadKey]. Does not create a
     * lead and does not touch lead stage/pipeline/field values.
     */
    suspend fun submitForExistingLead(
        leadKey: String,
        formId: Long,
        formVersion: Int,
        answers: JsonObject,
        geo: GeoPoint?,
        consent: Boolean,
        deviceId: String,
    ): String? {
        // When no lead matches the key, nothing is written and null is returned.
        val lead = db.leadDao().findByKey(leadKey) ?: return null
        val clientId = Outbox.newClientId("s")
        val now = Converters.nowIso()
        val submissionPayload = buildJsonObject {
            // A lead that already has a server uuid is referenced by uuid; otherwise its local id
            // is sent as lead_ref, as in submit.
            if (lead.uuid != null) {
                put("lead_uuid", lead.uuid)
            } else {
                put("lead_ref", lead.localId)
            }
            put("form_id", formId)
            put("form_version", formVersion)
            put("data", answers)
            put("consent", consent)
            geo?.let { put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), it)) }
            put("occurred_at", now)
        }
        db.withTransaction {
            // No core is stored here, and both the lead's local id and its uuid, which may be
            // null, are recorded.
            db.submissionDao().upsert(
                SubmissionEntity(
                    clientId = clientId, localId = clientId, formId = formId, formVersion = formVersion,
                    leadLocalId = lead.localId, leadUuid = lead.uuid,
                    answers = answers, geo = geo,
                    consent = consent, occurredAt = System.currentTimeMillis(), deviceId = deviceId,
                    pendingSync = true,
                ),
            )
            outbox.enqueue(
                table = "submissions",
                action = MutationAction.CREATE,
                clientId = clientId,
                payload = submissionPayload,
                recordLocalId = clientId,
                timestampIso = now,
            )
        }
        return clientId
    }

    /**
     * Numbers and booleans come back as their text, so a value of 5 yields "5". Missing keys,
     * objects, arrays and blank strings yield null.
     */
    private fun JsonObject.str(key: String): String? =
        (get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
