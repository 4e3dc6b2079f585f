/*
 * Holds a follow-up in display form, with two flags derived from its status, its completion time
 * and the current clock.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/** A follow-up as rendered by the UI. */
data class FollowUpRow(
    val key: String,
    val title: String,
    val type: String? = null,
    val priority: String = "normal",
    val status: String = "pending",
    val dueAtMillis: Long? = null,
    val durationMinutes: Int? = null,
    val notes: String? = null,
    val outcome: String? = null,
    val completedAtMillis: Long? = null,
    val leadKey: String? = null,
    val leadName: String? = null,
    val leadPhone: String? = null,
    val assigneeName: String? = null,
    val geo: GeoPoint? = null,
    val pendingSync: Boolean = false,
) {
    /**
     * Either signal marks the row done, so a completion time alone is enough even while the status
     * still reads pending.
     */
    val isDone: Boolean get() = status == "done" || completedAtMillis != null
    /**
     * Re-checked against the device clock on each read; a row with no due time is never overdue.
     */
    val isOverdue: Boolean get() = !isDone && dueAtMillis != null && dueAtMillis < System.currentTimeMillis()
}
