/*
 * Builds timeline entries from four record lists and the user list, giving each kind its own key
 * prefix, title rule and timestamp fallback. Form titles come from the store's current form-name
 * map.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.ActivityEntity
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SubmissionEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

/**
 * Merges activities, follow-ups, media and submissions into a single chronological timeline
 * (newest first).
 */
internal class ObserveTimelineCombiner(
    private val store: RoomLeadsStore,
) : suspend (List<ActivityEntity>, List<FollowUpEntity>, List<MediaEntity>,
        List<SubmissionEntity>, List<UserEntity>) -> List<TimelineEntry> {
    override suspend operator fun invoke(
        activities: List<ActivityEntity>,
        followUps: List<FollowUpEntity>,
        media: List<MediaEntity>,
        submissions: List<SubmissionEntity>,
        users: List<UserEntity>,
    ): List<TimelineEntry> {
        // Indexes users by id for actor lookup. If ids are duplicated, the last user wins.
        val userById = users.associateBy { it.id }
        val entries =
            activities.map {
                // A blank or missing subject falls back to the humanised type. The actor name is
                // null when userId is null or matches no user.
                TimelineEntry(
                    key = it.localId,
                    kind = "activity",
                    type = it.type,
                    title = it.subject?.takeIf { value -> value.isNotBlank() } ?: it.type.humanise(),
                    body = it.body,
                    outcome = it.outcome,
                    actorName = it.userId?.let { id -> userById[id]?.name },
                    direction = it.direction,
                    durationMinutes = it.durationMinutes,
                    occurredAtMillis = it.occurredAt ?: it.createdAt,
                    geo = it.geo,
                    pendingSync = it.pendingSync,
                )
            } +
                followUps.map {
                    // The "fu-" prefix keeps follow-up keys apart from activity keys, which use
                    // the bare localId.
                    TimelineEntry(
                        key = "fu-" + it.localId,
                        kind = "follow_up",
                        type = it.type,
                        title = it.title.ifBlank { "Follow-up" },
                        body = it.notes,
                        outcome = it.outcome,
                        occurredAtMillis = it.completedAt ?: it.dueAt ?: it.createdAt,
                        geo = it.geo,
                        pendingSync = it.pendingSync,
                    )
                } +
                media.map {
                    // Media carries no pendingSync flag, so an unconfirmed item is shown as
                    // pending.
                    TimelineEntry(
                        key = "media-" + it.localId,
                        kind = "media",
                        type = it.kind,
                        title = it.kind.humanise(),
                        body = it.formFieldKey,
                        occurredAtMillis = it.takenAt ?: it.createdAt,
                        geo = it.geo,
                        pendingSync = !it.isConfirmed,
                    )
                } +
                submissions.map {
                    // Reads the store's form-name map as it is at call time. An unknown formId
                    // gets a generic title.
                    TimelineEntry(
                        key = "sub-" + it.localId,
                        kind = "submission",
                        type = "form",
                        title = store.formNames.value[it.formId] ?: "Form submission",
                        body = it.answers?.let { answers -> "${answers.size} answers captured" },
                        occurredAtMillis = it.occurredAt ?: it.createdAt,
                        geo = it.geo,
                        pendingSync = it.pendingSync,
                    )
                }

        // The sort is stable, so entries with equal times stay in concatenation order: activities,
        // follow-ups, media, then submissions.
        return entries.sortedByDescending { it.occurredAtMillis }
    }
}
