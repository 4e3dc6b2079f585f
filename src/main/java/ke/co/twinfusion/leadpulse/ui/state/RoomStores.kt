/*
 * Converts Room entities into the lead, follow-up and media rows the UI shows, filling in display
 * fields from stage and user lookup maps supplied by the caller. Lead rows can then be filtered
 * with matches and ordered with the comparator from LeadSort. Small helpers turn wire strings into
 * actions or readable labels, start a sync without surfacing errors, compute the current local
 * day's bounds, and turn stored strings back into typed JSON values.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonPrimitive

internal fun LeadEntity.toRow(
    stages: Map<Long, PipelineStageEntity>,
    users: Map<Long, UserEntity>,
): LeadRow {
    // A null stageId, or an id missing from the map, leaves stageName, stageKey and stageColorHex
    // null.
    val stage = stageId?.let { stages[it] }
    // Phone prefers the E.164 form. Geo falls back to lat and lng only when both are set. The
    // update time falls back to localUpdatedAt.
    return LeadRow(
        key = localId,
        name = name,
        company = company,
        phone = phoneE164 ?: phone,
        email = email,
        stageId = stageId,
        stageName = stage?.name,
        stageKey = stage?.key,
        stageColorHex = stage?.color,
        status = status,
        priority = priority,
        source = source,
        tags = tags,
        assigneeId = assignedTo,
        assigneeName = assignedTo?.let { users[it]?.name },
        value = value,
        currency = currency,
        geo = geo ?: if (lat != null && lng != null) GeoPoint(lat, lng) else null,
        lastActivityAtMillis = lastActivityAt,
        nextFollowUpAtMillis = nextFollowUpAt,
        createdAtMillis = createdAt,
        updatedAtMillis = updatedAt ?: localUpdatedAt,
        pendingSync = pendingSync,
        activitiesCount = activitiesCount,
    )
}

/**
 * A blank title shows as "Follow-up". leadKey uses the joined lead's localId and falls back to the
 * stored leadLocalId when lead is null, in which case leadName and leadPhone stay null.
 */
internal fun FollowUpEntity.toRow(
    lead: LeadEntity?,
    users: Map<Long, UserEntity>,
): FollowUpRow = FollowUpRow(
    key = localId,
    title = title.ifBlank { "Follow-up" },
    type = type,
    priority = priority,
    status = status,
    dueAtMillis = dueAt,
    durationMinutes = durationMinutes,
    notes = notes,
    outcome = outcome,
    completedAtMillis = completedAt,
    leadKey = lead?.localId ?: leadLocalId,
    leadName = lead?.name,
    leadPhone = lead?.phoneE164 ?: lead?.phone,
    assigneeName = assignedTo?.let { users[it]?.name },
    geo = geo,
    pendingSync = pendingSync,
)

/**
 * takenAt falls back to createdAt, and leadName is whatever the caller resolved.
 */
internal fun MediaEntity.toRow(leadName: String?): MediaRow = MediaRow(
    key = localId,
    kind = kind,
    mime = mime,
    localPath = localPath,
    remoteUrl = url,
    thumbUrl = thumbUrl,
    state = uploadState,
    sizeBytes = size,
    takenAtMillis = takenAt ?: createdAt,
    geo = geo,
    lastError = lastError,
    attempts = attempts,
    leadKey = leadLocalId,
    leadName = leadName,
)

/** Does this lead satisfy the active [LeadFilter]? */
internal fun LeadRow.matches(filter: LeadFilter, me: Long?): Boolean {
    // A whitespace-only query is skipped. Otherwise the trimmed, lowercased query is a
    // case-insensitive substring match on name, company, phone or email, and any one hit passes.
    if (filter.query.isNotBlank()) {
        val q = filter.query.trim().lowercase()
        val hit = name.lowercase().contains(q) ||
            (company?.lowercase()?.contains(q) == true) ||
            (phone?.lowercase()?.contains(q) == true) ||
            (email?.lowercase()?.contains(q) == true)
        if (!hit) return false
    }
    // An empty set means no restriction. Tags pass when any one filter tag is present on the lead,
    // while the other sets need the lead's single value to be a member.
    if (filter.stageIds.isNotEmpty() && stageId !in filter.stageIds) return false
    if (filter.statuses.isNotEmpty() && status !in filter.statuses) return false
    if (filter.sources.isNotEmpty() && source !in filter.sources) return false
    if (filter.tags.isNotEmpty() && filter.tags.none { it in tags }) return false
    if (filter.assigneeIds.isNotEmpty() && assigneeId !in filter.assigneeIds) return false
    // With onlyMine set and no known current user, every lead is excluded.
    if (filter.onlyMine && (me == null || assigneeId != me)) return false
    if (filter.onlyWithGps && geo == null) return false
    if (filter.onlyOverdue && !isOverdue) return false
    if (filter.onlyPendingSync && !pendingSync) return false
    return true
}

internal fun LeadSort.comparator(): Comparator<LeadRow> = when (this) {
    // Leads awaiting sync come first. Then the most recent activity comes first, using the update
    // time when there was no activity, and rows with neither sort as 0, so they go last.
    LeadSort.RECENT -> compareByDescending<LeadRow> { it.pendingSync }
        .thenByDescending { it.lastActivityAtMillis ?: it.updatedAtMillis ?: 0L }
    LeadSort.CREATED -> compareByDescending { it.createdAtMillis ?: 0L }
    // Case is ignored, so "alice" and "Bob" order as alice, Bob.
    LeadSort.NAME -> Comparator { a, b -> a.displayName.compareTo(b.displayName, ignoreCase = true) }
    LeadSort.VALUE -> compareByDescending { it.value ?: 0.0 }
    // Rows without a follow-up map to Long.MAX_VALUE and sort after all scheduled ones.
    LeadSort.FOLLOW_UP -> compareBy { it.nextFollowUpAtMillis ?: Long.MAX_VALUE }
}

/**
 * Any unrecognised wire value is treated as UPDATE.
 */
internal fun String.toAction(): MutationAction =
    MutationAction.entries.firstOrNull { it.wire == this } ?: MutationAction.UPDATE

/**
 * For example, "in_progress" becomes "In progress". Only the first character is capitalised.
 */
internal fun String.humanise(): String =
    replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Triggers a sync, ignoring any failure. */
internal fun requestSync(data: DataGraph) {
    // Any exception thrown by syncNow is caught and dropped.
    runCatching { data.syncRepository.syncNow() }
}

/** The device's time zone, read on each use. */
internal val zone: ZoneId get() = ZoneId.systemDefault()

/** Midnight bounds of the local day containing [now], as epoch millis. */
internal fun todayBounds(now: Long): Pair<Long, Long> {
    // The end is the next local midnight found by date arithmetic, so on a daylight-saving change
    // day the span is 23 or 25 hours rather than 24.
    val zone = ZoneId.systemDefault()
    val startOfDay = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val start = startOfDay.atStartOfDay(zone).toInstant().toEpochMilli()
    val end = startOfDay.plus(1, ChronoUnit.DAYS).atStartOfDay(zone)
        .toInstant().toEpochMilli()
    return start to end
}

/** Coerces a raw string back to a typed JSON primitive. */
internal fun decodeScalar(raw: String): JsonPrimitive = when {
    // Only the exact lowercase forms become booleans, so "True" stays a string.
    raw == "true" || raw == "false" -> JsonPrimitive(raw.toBoolean())
    // Long is tried before Double so "42" stays an integer primitive. "4.5" falls through to
    // Double.
    // Digit strings that would not read back the same, such as "0712" or "+254", stay strings.
    raw.toLongOrNull()?.toString() == raw -> JsonPrimitive(raw.toLong())
    // The toLongOrNull() == null guard keeps digit strings such as "0712" out of this branch, so
    // they reach the string case.
    raw.toLongOrNull() == null && raw.toDoubleOrNull() != null -> JsonPrimitive(raw.toDouble())
    else -> JsonPrimitive(raw)
}
