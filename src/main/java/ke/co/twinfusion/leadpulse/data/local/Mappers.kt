/*
 * Converts each domain model to its local entity and back. Timestamps are stored as epoch millis
 * and returned as ISO strings through Converters. Leads, activities and follow-ups can be merged
 * into an existing row: the stored localId and localUpdatedAt are kept, and stored values fill
 * many of the fields the server leaves null. Forms, users, pipelines, stages and territories are
 * rebuilt entirely from the incoming object. Territory polygon and bbox lists are stored as JSON
 * text using Converters.json, and notifications are built directly from a raw JsonObject, which is
 * dropped when it has no numeric id.
 */
package ke.co.twinfusion.leadpulse.data.local

import ke.co.twinfusion.leadpulse.data.local.entity.ActivityEntity
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.local.entity.NotificationEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import ke.co.twinfusion.leadpulse.data.local.entity.TerritoryEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoCenter
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.Pipeline
import ke.co.twinfusion.leadpulse.domain.model.PipelineStage
import ke.co.twinfusion.leadpulse.domain.model.Territory
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Mappers between the local LeadEntity and the API-shaped Lead domain model.
 *
 * Conflict-resolution semantics for server → local:
 * - If the local row has `pending_sync = true`, we DO NOT overwrite stage /
 *   status / name / email / phone / company / job_title / address / data /
 *   priority / value / tags / geo — those are owned by the client until the
 *   queue drains. Server's view of those columns is stale.
 * - Most other columns take the server value, falling back to the local one
 *   when the server sends none.
 */
fun Lead.toEntity(existing: LeadEntity? = null): LeadEntity {
    // The existing row's localId always wins, so the primary key stays stable across pulls. A new
    // row falls back to uuid, then clientId, then a key built from the server id. For example, a
    // lead with null uuid and clientId and id 17 gets "lead-17". If id is also null, the key comes
    // from System.nanoTime(), so it differs on every call rather than being tied to the record.
    val localId = existing?.localId ?: uuid ?: clientId ?: "lead-${id ?: System.nanoTime()}"
    // This is false both when there is no stored row and when the stored row has pendingSync
    // false. In either case the server value wins for the client-owned columns listed above.
    val keepLocal = existing?.pendingSync == true

    // For the client-owned columns, existing?.x ?: x means a pending local null still takes the
    // server value. Tags instead keep the stored local list as it is, even when empty.
    // activitiesCount, consentMarketing, closedAt and deletedAt always take the server value, so a
    // missing closedAt or deletedAt clears the local one even while edits are pending. lat and
    // lng repeat the same geo choice so the flat columns always match geo. pendingSync =
    // keepLocal means a pull never clears the flag. baseUpdatedAt keeps the server's updatedAt as
    // received, not converted to millis like updatedAt. localUpdatedAt is set to the current time
    // only when no row exists yet.
    return LeadEntity(
        localId           = localId,
        uuid              = uuid ?: existing?.uuid,
        serverId          = id ?: existing?.serverId,
        clientId          = clientId ?: existing?.clientId,
        reference         = reference ?: existing?.reference,
        formId            = formId ?: existing?.formId,
        formVersion       = formVersion ?: existing?.formVersion,
        pipelineId        = pipelineId ?: existing?.pipelineId,
        stageId           = if (keepLocal) existing?.stageId ?: stageId else stageId,
        status            = if (keepLocal) existing?.status ?: status else status,
        name              = if (keepLocal) existing?.name   ?: name   else name,
        email             = if (keepLocal) existing?.email  ?: email  else email,
        phone             = if (keepLocal) existing?.phone  ?: phone  else phone,
        phoneE164         = phoneE164 ?: existing?.phoneE164,
        company           = if (keepLocal) existing?.company ?: company else company,
        jobTitle          = if (keepLocal) existing?.jobTitle ?: jobTitle else jobTitle,
        address           = if (keepLocal) existing?.address ?: address else address,
        city              = city ?: existing?.city,
        country           = country ?: existing?.country,
        territoryId       = territoryId ?: existing?.territoryId,
        data              = if (keepLocal) existing?.data ?: data else data,
        source            = source ?: existing?.source,
        score             = score ?: existing?.score,
        priority          = if (keepLocal) existing?.priority ?: priority else priority,
        value             = if (keepLocal) existing?.value    ?: value    else value,
        currency          = currency ?: existing?.currency,
        tags              = if (keepLocal && existing != null) existing.tags else tags,
        assignedTo        = assignedTo ?: existing?.assignedTo,
        assignedAt        = Converters.isoToEpochMillis(assignedAt) ?: existing?.assignedAt,
        firstContactedAt  = Converters.isoToEpochMillis(firstContactedAt) ?: existing?.firstContactedAt,
        lastActivityAt    = Converters.isoToEpochMillis(lastActivityAt) ?: existing?.lastActivityAt,
        lastActivityType  = lastActivityType ?: existing?.lastActivityType,
        activitiesCount   = activitiesCount,
        nextFollowUpAt    = Converters.isoToEpochMillis(nextFollowUpAt) ?: existing?.nextFollowUpAt,
        stageEnteredAt    = Converters.isoToEpochMillis(stageEnteredAt) ?: existing?.stageEnteredAt,
        closedAt          = Converters.isoToEpochMillis(closedAt),
        lostReason        = lostReason ?: existing?.lostReason,
        consentMarketing  = consentMarketing,
        geo               = if (keepLocal) existing?.geo ?: geo else geo,
        lat               = (if (keepLocal) existing?.geo ?: geo else geo)?.lat,
        lng               = (if (keepLocal) existing?.geo ?: geo else geo)?.lng,
        createdBy         = createdBy ?: existing?.createdBy,
        updatedBy         = updatedBy ?: existing?.updatedBy,
        deviceId          = deviceId ?: existing?.deviceId,
        createdAt         = Converters.isoToEpochMillis(createdAt) ?: existing?.createdAt,
        updatedAt         = Converters.isoToEpochMillis(updatedAt) ?: existing?.updatedAt,
        deletedAt         = Converters.isoToEpochMillis(deletedAt),
        pendingSync       = keepLocal, // preserve our in-flight local edits
        baseUpdatedAt     = updatedAt ?: existing?.baseUpdatedAt,
        localUpdatedAt    = if (existing != null) existing.localUpdatedAt else System.currentTimeMillis(),
    )
}

/**
 * The reverse mapping leaves out the local-only columns: localId, pendingSync, baseUpdatedAt,
 * localUpdatedAt, lat and lng. serverId becomes id, and epoch-millis columns are turned back
 * into ISO strings.
 */
fun LeadEntity.toDomain(): Lead = Lead(
    id               = serverId,
    uuid             = uuid,
    clientId         = clientId,
    reference        = reference,
    formId           = formId,
    formVersion      = formVersion,
    pipelineId       = pipelineId,
    stageId          = stageId,
    status           = status,
    name             = name,
    email            = email,
    phone            = phone,
    phoneE164        = phoneE164,
    company          = company,
    jobTitle         = jobTitle,
    address          = address,
    city             = city,
    country          = country,
    territoryId      = territoryId,
    data             = data,
    source           = source,
    score            = score,
    priority         = priority,
    value            = value,
    currency         = currency,
    tags             = tags,
    assignedTo       = assignedTo,
    assignedAt       = Converters.epochMillisToIso(assignedAt),
    firstContactedAt = Converters.epochMillisToIso(firstContactedAt),
    lastActivityAt   = Converters.epochMillisToIso(lastActivityAt),
    lastActivityType = lastActivityType,
    activitiesCount  = activitiesCount,
    nextFollowUpAt   = Converters.epochMillisToIso(nextFollowUpAt),
    stageEnteredAt   = Converters.epochMillisToIso(stageEnteredAt),
    closedAt         = Converters.epochMillisToIso(closedAt),
    lostReason       = lostReason,
    consentMarketing = consentMarketing,
    geo              = geo,
    createdBy        = createdBy,
    updatedBy        = updatedBy,
    deviceId         = deviceId,
    createdAt        = Converters.epochMillisToIso(createdAt),
    updatedAt        = Converters.epochMillisToIso(updatedAt),
    deletedAt        = Converters.epochMillisToIso(deletedAt),
)
/* =====================================================================
 * Activities
 * ===================================================================== */

fun Activity.toEntity(leadLocalId: String, existing: ActivityEntity? = null): ActivityEntity {
    // Uses the same key order as leads, with the "activity-" prefix. For example, an activity with
    // only id 42 gets "activity-42". A stored row keeps its key even if the server now sends a
    // uuid.
    val localId = existing?.localId
        ?: uuid
        ?: clientId
        ?: "activity-${id ?: System.nanoTime()}"
    // Activities have no pending-edit guard, so pendingSync is always written as false and a pull
    // clears the flag on an existing row. leadLocalId always takes the caller's argument. Fields
    // such as type, direction, outcome, subject, body, durationMinutes, distanceFromLeadMeters,
    // followUpId, meta and deletedAt have no fallback, so a null from the server replaces the
    // stored value. Only the ids, geo and most timestamps fall back to existing. baseUpdatedAt
    // keeps the raw ISO updatedAt string.
    return ActivityEntity(
        localId           = localId,
        uuid              = uuid ?: existing?.uuid,
        serverId          = id ?: existing?.serverId,
        clientId          = clientId ?: existing?.clientId,
        leadLocalId       = leadLocalId,
        leadUuid          = leadUuid ?: existing?.leadUuid,
        leadServerId      = leadId ?: existing?.leadServerId,
        userId            = userId ?: existing?.userId,
        type              = type,
        direction         = direction,
        outcome           = outcome,
        subject           = subject,
        body              = body,
        durationMinutes   = durationMinutes,
        distanceFromLeadMeters = distanceFromLeadMeters,
        followUpId        = followUpId,
        meta              = meta,
        geo               = geo ?: existing?.geo,
        occurredAt        = Converters.isoToEpochMillis(occurredAt) ?: existing?.occurredAt,
        deviceId          = deviceId ?: existing?.deviceId,
        createdAt         = Converters.isoToEpochMillis(createdAt) ?: existing?.createdAt,
        updatedAt         = Converters.isoToEpochMillis(updatedAt) ?: existing?.updatedAt,
        deletedAt         = Converters.isoToEpochMillis(deletedAt),
        pendingSync       = false,
        baseUpdatedAt     = updatedAt ?: existing?.baseUpdatedAt,
        localUpdatedAt    = if (existing != null) existing.localUpdatedAt else System.currentTimeMillis(),
    )
}

/**
 * Drops the local-only columns: localId, leadLocalId, pendingSync, baseUpdatedAt and
 * localUpdatedAt. leadServerId is returned as leadId, and each millis column is turned back into
 * an ISO string. An activity read back from a row therefore carries no link to the local lead key.
 */
fun ActivityEntity.toDomain(): Activity = Activity(
    id              = serverId,
    uuid            = uuid,
    clientId        = clientId,
    leadId          = leadServerId,
    leadUuid        = leadUuid,
    userId          = userId,
    type            = type,
    direction       = direction,
    outcome         = outcome,
    subject         = subject,
    body            = body,
    durationMinutes = durationMinutes,
    distanceFromLeadMeters = distanceFromLeadMeters,
    followUpId      = followUpId,
    meta            = meta,
    geo             = geo,
    occurredAt      = Converters.epochMillisToIso(occurredAt),
    deviceId        = deviceId,
    createdAt       = Converters.epochMillisToIso(createdAt),
    updatedAt       = Converters.epochMillisToIso(updatedAt),
    deletedAt       = Converters.epochMillisToIso(deletedAt),
)

/* =====================================================================
 * Follow-ups
 * ===================================================================== */

fun FollowUp.toEntity(leadLocalId: String?, existing: FollowUpEntity? = null): FollowUpEntity {
    // Same key order as leads and activities, with the "followup-" prefix. For example, a
    // follow-up with only id 5 gets "followup-5". With no id either, the nanoTime value makes the
    // key unique to this call.
    val localId = existing?.localId
        ?: uuid
        ?: clientId
        ?: "followup-${id ?: System.nanoTime()}"
    // Here leadLocalId may be null. Null keeps the stored row's leadLocalId, whereas
    // Activity.toEntity always overwrites it. Only dueAt falls back among the scheduling times.
    // reminderAt, completedAt and deletedAt take the server value as is, so a cleared reminder or
    // a reopened follow-up clears the stored one. title, type, priority, status, notes, outcome
    // and completedActivityId are also copied without fallback. pendingSync is forced to false, as
    // for activities.
    return FollowUpEntity(
        localId            = localId,
        uuid               = uuid ?: existing?.uuid,
        serverId           = id ?: existing?.serverId,
        clientId           = clientId ?: existing?.clientId,
        leadLocalId        = leadLocalId ?: existing?.leadLocalId,
        leadUuid           = leadUuid ?: existing?.leadUuid,
        leadServerId       = leadId ?: existing?.leadServerId,
        assignedTo         = assignedTo ?: existing?.assignedTo,
        createdBy          = createdBy ?: existing?.createdBy,
        title              = title,
        type               = type,
        priority           = priority,
        dueAt              = Converters.isoToEpochMillis(dueAt) ?: existing?.dueAt,
        durationMinutes    = durationMinutes,
        reminderAt         = Converters.isoToEpochMillis(reminderAt),
        status             = status,
        notes              = notes,
        outcome            = outcome,
        completedAt        = Converters.isoToEpochMillis(completedAt),
        completedActivityId = completedActivityId,
        geo                = geo ?: existing?.geo,
        deviceId           = deviceId ?: existing?.deviceId,
        createdAt          = Converters.isoToEpochMillis(createdAt) ?: existing?.createdAt,
        updatedAt          = Converters.isoToEpochMillis(updatedAt) ?: existing?.updatedAt,
        deletedAt          = Converters.isoToEpochMillis(deletedAt),
        pendingSync        = false,
        baseUpdatedAt      = updatedAt ?: existing?.baseUpdatedAt,
        localUpdatedAt     = if (existing != null) existing.localUpdatedAt else System.currentTimeMillis(),
    )
}

/**
 * leadServerId becomes leadId. The local lead key, sync flag and local timestamps are left out.
 * dueAt, reminderAt, completedAt and the audit times are converted from millis back to ISO
 * strings.
 */
fun FollowUpEntity.toDomain(): FollowUp = FollowUp(
    id                  = serverId,
    uuid                = uuid,
    clientId            = clientId,
    leadId              = leadServerId,
    leadUuid            = leadUuid,
    assignedTo          = assignedTo,
    createdBy           = createdBy,
    title               = title,
    type                = type,
    priority            = priority,
    dueAt               = Converters.epochMillisToIso(dueAt),
    durationMinutes     = durationMinutes,
    reminderAt          = Converters.epochMillisToIso(reminderAt),
    status              = status,
    notes               = notes,
    outcome             = outcome,
    completedAt         = Converters.epochMillisToIso(completedAt),
    completedActivityId = completedActivityId,
    geo                 = geo,
    deviceId            = deviceId,
    createdAt           = Converters.epochMillisToIso(createdAt),
    updatedAt           = Converters.epochMillisToIso(updatedAt),
    deletedAt           = Converters.epochMillisToIso(deletedAt),
)

/* =====================================================================
 * Forms
 * ===================================================================== */

fun FormDefinition.toEntity(): FormEntity = FormEntity(
    id              = id,
    uuid            = uuid,
    name            = name,
    slug            = slug,
    description     = description,
    category        = category,
    icon            = icon,
    color           = color,
    version         = version,
    status          = status,
    pipelineId      = pipelineId,
    captureGps      = captureGps,
    requireGps      = requireGps,
    allowManualPin  = allowManualPin,
    publicEnabled   = publicEnabled,
    consentText     = consentText,
    successMessage  = successMessage,
    defaultTags     = defaultTags,
    submissionsCount = submissionsCount,
    schema          = schema,
    publishedAt     = Converters.isoToEpochMillis(publishedAt),
    createdAt       = Converters.isoToEpochMillis(createdAt),
    updatedAt       = Converters.isoToEpochMillis(updatedAt),
    deletedAt       = Converters.isoToEpochMillis(deletedAt),
)

/**
 * A field-for-field copy back to the domain form. Only publishedAt, createdAt, updatedAt and
 * deletedAt need conversion from millis to ISO. schema and defaultTags pass through unchanged.
 */
fun FormEntity.toDomain(): FormDefinition = FormDefinition(
    id              = id,
    uuid            = uuid,
    name            = name,
    slug            = slug,
    description     = description,
    category        = category,
    icon            = icon,
    color           = color,
    version         = version,
    status          = status,
    pipelineId      = pipelineId,
    captureGps      = captureGps,
    requireGps      = requireGps,
    allowManualPin  = allowManualPin,
    publicEnabled   = publicEnabled,
    consentText     = consentText,
    successMessage  = successMessage,
    defaultTags     = defaultTags,
    submissionsCount = submissionsCount,
    publishedAt     = Converters.epochMillisToIso(publishedAt),
    createdAt       = Converters.epochMillisToIso(createdAt),
    updatedAt       = Converters.epochMillisToIso(updatedAt),
    deletedAt       = Converters.epochMillisToIso(deletedAt),
    schema          = schema,
)

/* =====================================================================
 * Users / Pipelines / Stages — reference data
 * ===================================================================== */

fun User.toEntity(): UserEntity = UserEntity(
    id        = id,
    uuid      = uuid,
    name      = name,
    email     = email,
    phone     = phone,
    role      = role,
    jobTitle  = jobTitle,
    avatar    = avatar,
    status    = status,
    timezone  = timezone,
    locale    = locale,
    updatedAt = Converters.isoToEpochMillis(updatedAt),
    deletedAt = Converters.isoToEpochMillis(deletedAt),
)

/**
 * A plain copy in which only updatedAt and deletedAt are converted from millis to ISO strings.
 */
fun UserEntity.toDomain(): User = User(
    id = id, uuid = uuid, name = name, email = email, phone = phone,
    role = role, jobTitle = jobTitle, avatar = avatar, status = status,
    timezone = timezone, locale = locale,
    updatedAt = Converters.epochMillisToIso(updatedAt),
    deletedAt = Converters.epochMillisToIso(deletedAt),
)

/**
 * Builds the row purely from the server object, with no existing-row merge. Whatever
 * Converters.isoToEpochMillis returns for updatedAt and deletedAt is stored with no stored-value
 * fallback.
 */
fun Pipeline.toEntity(): PipelineEntity = PipelineEntity(
    id         = id,
    name       = name,
    isDefault  = isDefault,
    updatedAt  = Converters.isoToEpochMillis(updatedAt),
    deletedAt  = Converters.isoToEpochMillis(deletedAt),
)

/**
 * A reverse copy that converts only the two timestamps back to ISO strings.
 */
fun PipelineEntity.toDomain(): Pipeline = Pipeline(
    id = id, name = name, isDefault = isDefault,
    updatedAt = Converters.epochMillisToIso(updatedAt),
    deletedAt = Converters.epochMillisToIso(deletedAt),
)

/**
 * Like pipelines, a stage row is rebuilt entirely from the incoming object. position, probability,
 * slaHours and statusMap are copied unchanged, and only updatedAt and deletedAt go through the
 * ISO-to-millis conversion.
 */
fun PipelineStage.toEntity(): PipelineStageEntity = PipelineStageEntity(
    id          = id,
    pipelineId  = pipelineId,
    name        = name,
    key         = key,
    kind        = kind,
    statusMap   = statusMap,
    color       = color,
    position    = position,
    probability = probability,
    slaHours    = slaHours,
    updatedAt   = Converters.isoToEpochMillis(updatedAt),
    deletedAt   = Converters.isoToEpochMillis(deletedAt),
)

/**
 * The inverse of PipelineStage.toEntity. Every column maps back to the field of the same name,
 * with the two timestamps turned back into ISO strings.
 */
fun PipelineStageEntity.toDomain(): PipelineStage = PipelineStage(
    id = id, pipelineId = pipelineId, name = name, key = key,
    kind = kind, statusMap = statusMap, color = color,
    position = position, probability = probability, slaHours = slaHours,
    updatedAt = Converters.epochMillisToIso(updatedAt),
    deletedAt = Converters.epochMillisToIso(deletedAt),
)

/* =====================================================================
 * Territories — polygon/bbox are JSON-encoded for storage.
 * ===================================================================== */

private val doubleListListSerializer: KSerializer<List<List<Double>>> =
    ListSerializer(
        ListSerializer(Double.serializer())
    )
/**
 * Both serializers are built once at file level and reused by every territory mapping. The flat
 * one handles bbox, and the nested one above handles polygon as a list of lists of Double.
 */
private val doubleListSerializer: KSerializer<List<Double>> =
    ListSerializer(Double.serializer())

/**
 * Routes all territory JSON through Converters.json, so polygon and bbox text uses the same Json
 * configuration as the other converted columns. Encoding and decoding therefore agree.
 */
private fun getJson() = Converters.json

fun Territory.toEntity(): TerritoryEntity = TerritoryEntity(
    id         = id,
    name       = name,
    color      = color,
    polygonJson = runCatching {
        // runCatching turns any encoding failure into a null polygonJson column instead of
        // throwing. A territory with a polygon that cannot be encoded is still stored, just
        // without its shape.
        getJson().encodeToString(doubleListListSerializer, polygon)
    }.getOrNull(),
    bboxJson = runCatching {
        getJson().encodeToString(doubleListSerializer, bbox)
    }.getOrNull(),
    centerLat  = center?.lat,
    centerLng  = center?.lng,
    managerId  = managerId,
    agentIds   = agentIds,
    updatedAt  = Converters.isoToEpochMillis(updatedAt),
    deletedAt  = Converters.isoToEpochMillis(deletedAt),
)

/**
 * A null column and unreadable JSON text both come back as an empty list, so callers never get a
 * null polygon or bbox. center is rebuilt only when both centerLat and centerLng are non-null. A
 * row with just one of them yields a null center rather than a half-filled GeoCenter.
 */
fun TerritoryEntity.toDomain(): Territory = Territory(
    id = id, name = name, color = color,
    polygon = polygonJson?.let {
        // The inner getOrNull() ?: emptyList() covers text that fails to decode, and the outer ?:
        // emptyList() covers a null column. For example, "[[1.0,2.0],[3.0,4.0]]" decodes to two
        // inner lists of two Doubles each, while text that is not a JSON array of arrays of
        // numbers gives an empty list.
        runCatching { getJson().decodeFromString(doubleListListSerializer, it) }
            .getOrNull() ?: emptyList()
    } ?: emptyList(),
    bbox = bboxJson?.let {
        // Same two-level fallback for bbox. For example, "[1.0,2.0,3.0,4.0]" decodes to four
        // Doubles, and null or malformed text gives an empty list.
        runCatching { getJson().decodeFromString(doubleListSerializer, it) }
            .getOrNull() ?: emptyList()
    } ?: emptyList(),
    center = if (centerLat != null && centerLng != null)
        GeoCenter(centerLat, centerLng) else null,
    managerId = managerId,
    agentIds  = agentIds,
    updatedAt = Converters.epochMillisToIso(updatedAt),
    deletedAt = Converters.epochMillisToIso(deletedAt),
)

/* =====================================================================
 * MediaItem ↔ MediaEntity
 * ===================================================================== */

fun MediaEntity.toDomain(): MediaItem = MediaItem(
    mediaUuid      = mediaUuid,
    clientId       = clientId,
    kind           = kind,
    mime           = mime,
    size           = size,
    sha256         = sha256,
    width          = width,
    height         = height,
    leadUuid       = leadUuid,
    leadRef        = if (leadUuid == null) leadLocalId else null,
    activityUuid   = activityUuid,
    activityRef    = if (activityUuid == null) activityLocalId else null,
    formFieldKey   = formFieldKey,
    geo            = geo,
    takenAt        = Converters.epochMillisToIso(takenAt),
    localPath      = localPath,
    url            = url,
    thumbUrl       = thumbUrl,
    state          = uploadState,
    attempts       = attempts,
    lastError      = lastError,
    createdAt      = Converters.epochMillisToIso(createdAt),
    updatedAt      = Converters.epochMillisToIso(updatedAt),
)

/* =====================================================================
 * NotificationEntity — built from raw JSON objects
 * ===================================================================== */

// Returns the primitive's content, treating a JSON null (or the text "null") as absent.
private fun JsonObject.stringValue(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content
        ?.takeIf { it != "null" }

/**
 * Returns null, so the caller can skip the item, whenever the object has no id readable as a Long.
 * event and title default to "" so those two columns are never null. The other text fields stay
 * nullable and keep absent values as null.
 */
fun JsonObject.toNotificationEntity(): NotificationEntity? {
    // The primitive's content is parsed, so both 12 and "12" give 12. A missing key, an object or
    // array value, JSON null (content "null") or text like "abc" all end the function with null.
    val id = (this["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null
    // entity_id is read through stringValue and parsed, so a non-numeric value is stored as null
    // rather than failing the whole item. data is kept only when it is a JSON object, and arrays
    // or primitives are dropped. read_at, created_at and updated_at are ISO strings converted to
    // millis, with any value Converters cannot read left to whatever isoToEpochMillis returns.
    return NotificationEntity(
        id           = id,
        event        = stringValue("event") ?: "",
        title        = stringValue("title") ?: "",
        body         = stringValue("body"),
        link         = stringValue("link"),
        icon         = stringValue("icon"),
        entityType   = stringValue("entity_type"),
        entityId     = stringValue("entity_id")?.toLongOrNull(),
        data         = this["data"] as? JsonObject,
        readAt       = Converters.isoToEpochMillis(stringValue("read_at")),
        createdAt    = Converters.isoToEpochMillis(stringValue("created_at")),
        updatedAt    = Converters.isoToEpochMillis(stringValue("updated_at")),
    )
}
