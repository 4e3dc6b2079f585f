/*
 * Tallies rows merged per table in one pass; plus combines two passes field by field, merging
 * reconciliation as well.
 */
package ke.co.twinfusion.leadpulse.data.sync

/** Per-table counts from one merge pass. */
data class MergeStats(
    var forms: Int = 0,
    var reference: Int = 0,
    var leads: Int = 0,
    var activities: Int = 0,
    var followUps: Int = 0,
    var notifications: Int = 0,
    var deleted: Int = 0,
    val reconciliation: PageReconciliation = PageReconciliation.COMPLETE
) {
    /**
     * Includes deleted rows but not the unreadable records held in reconciliation.
     */
    val total: Int
        get() = forms + reference + leads + activities + followUps + notifications + deleted

    val unreadable: Int get() = reconciliation.missingRecords

    /**
     * Builds a new instance and leaves both operands unchanged, even though the fields are var.
     */
    operator fun plus(other: MergeStats): MergeStats = MergeStats(
        forms + other.forms,
        reference + other.reference,
        leads + other.leads,
        activities + other.activities,
        followUps + other.followUps,
        notifications + other.notifications,
        deleted + other.deleted,
        reconciliation = reconciliation + other.reconciliation
    )
}
