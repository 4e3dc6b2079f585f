/*
 * Holds one lead as the UI displays it: contact details, stage, assignee, value, location and sync
 * flags. Most fields are nullable with defaults, so only key and name are required. The derived
 * properties below compute their values on every read and are not stored.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

data class LeadRow(
    val key: String,
    val name: String,
    val company: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val stageId: Long? = null,
    val stageName: String? = null,
    val stageKey: String? = null,
    val stageColorHex: String? = null,
    val status: String? = null,
    val priority: String = "normal",
    val source: String? = null,
    val tags: List<String> = emptyList(),
    val assigneeId: Long? = null,
    val assigneeName: String? = null,
    val value: Double? = null,
    val currency: String? = null,
    val geo: GeoPoint? = null,
    val lastActivityAtMillis: Long? = null,
    val nextFollowUpAtMillis: Long? = null,
    val createdAtMillis: Long? = null,
    val updatedAtMillis: Long? = null,
    val pendingSync: Boolean = false,
    val hasConflict: Boolean = false,
    val activitiesCount: Int = 0,
) {
    /**
     * A lead counts as having GPS whenever a geo point is attached.
     */
    val hasGps: Boolean get() = geo != null
    /**
     * A blank name falls back to company, then phone, then the fixed text; for example, name "  "
     * with no company and phone "0712" gives "0712". An empty, non-null company is returned as is.
     */
    val displayName: String get() = name.ifBlank { company ?: phone ?: "Untitled lead" }
    /**
     * Compared against the wall clock on each read; no follow-up time means not overdue.
     */
    val isOverdue: Boolean get() = nextFollowUpAtMillis != null && nextFollowUpAtMillis < System.currentTimeMillis()
}
