package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/** Input for creating a follow-up. */
data class FollowUpDraft(
    val title: String,
    val type: String? = null,
    val priority: String = "normal",
    val dueAtMillis: Long,
    val durationMinutes: Int? = null,
    val reminderAtMillis: Long? = null,
    val notes: String? = null,
    /** Optional location for the follow-up. */
    val geo: GeoPoint? = null,
)
