package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/**
 * One entry in the lead-detail timeline, distinguished by [kind].
 *
 * [pendingSync] means the entry has not yet been synced to the server.
 */
data class TimelineEntry(
    val key: String,
    val kind: String,
    val type: String? = null,
    val title: String,
    val body: String? = null,
    val outcome: String? = null,
    val actorName: String? = null,
    val direction: String? = null,
    val durationMinutes: Int? = null,
    val occurredAtMillis: Long? = null,
    val geo: GeoPoint? = null,
    val pendingSync: Boolean = false,
)
