package ke.co.twinfusion.leadpulse.data.sync

/**
 * Find every local row that has claimed a `public_uuid`, then FOLD+STAMP: every other holder is
 * repointed to the survivor and deleted, then the survivor is stamped with the uuid.
 *
 * [onFold] is called for every fold (table, loser local id, survivor local id, uuid) before the
 * loser is repointed and deleted.
 */
class IdentityFolder(
    private val rows: IdentityRows,
    private val onFold: (table: String, loserLocalId: String, survivorLocalId: String, uuid: String) -> Unit = { _, _, _, _ -> },
) {
    /** Returns true when [survivor] was stamped with [uuid]; false when the survivor is not among the holders. */
    suspend fun foldAndStamp(
        table: String,
        survivor: String,
        uuid: String,
        serverId: Long?,
        reference: String? = null,
    ): Boolean {
        // The holders are read before any change, so the plan covers every row that held the uuid
        // at that moment.
        val plan = IdentityStamp.plan(survivor, rows.holders(table, survivor, uuid))
        for (loser in plan.fold) {
            // The callback runs while the loser row still exists.
            onFold(table, loser, survivor, uuid)
            // Repoint comes before delete so that anything pointing at the loser moves to the
            // survivor before the loser row goes.
            rows.repoint(table, loser, survivor)
            rows.delete(table, loser)
        }
        // Reaching false means the fold list was empty, so no row was changed.
        if (!plan.stamp) return false
        rows.stamp(table, survivor, uuid, serverId, reference)
        return true
    }
}
