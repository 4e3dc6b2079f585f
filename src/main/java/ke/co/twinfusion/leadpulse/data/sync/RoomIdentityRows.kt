/*
 * Routes identity work for the follow_ups, submissions, leads and activities tables to the
 * matching Room DAO, choosing it by the table name string. Any other table name does nothing,
 * except that holders still reports the survivor and repoint still moves queue and conflict rows.
 * Each method is a suspend call that passes straight through to DAO queries, and the class keeps
 * no state beyond the database handle.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase

/**
 * [IdentityRows] backed by the Room DAOs. Repointing a record also moves its queued mutations and
 * conflicts, and for a lead its activities, follow-ups, media and submissions.
 */
class RoomIdentityRows(private val db: LeadPulseDatabase) : IdentityRows {
    /**
     * For an unrecognised table, the survivor alone is returned as the holder.
     */
    override suspend fun holders(table: String, survivor: String, uuid: String): List<String> =
        when (table) {
            "follow_ups" -> db.followUpDao().identityHolders(survivor, uuid)
            "submissions" -> db.submissionDao().identityHolders(survivor, uuid)
            "leads" -> db.leadDao().identityHolders(survivor, uuid)
            "activities" -> db.activityDao().identityHolders(survivor, uuid)
            else -> listOf(survivor)
        }

    override suspend fun repoint(table: String, from: String, to: String) {
        // Queue and conflict rows are repointed for every table name, before any table-specific
        // child rows.
        db.mutationQueueDao().repointRecord(from, to)
        db.syncConflictDao().repointRecord(from, to)
        // Submissions and activities move only their media, and follow_ups moves nothing further.
        when (table) {
            "leads" -> {
                db.activityDao().repointLead(from, to)
                db.followUpDao().repointLead(from, to)
                db.mediaDao().repointLead(from, to)
                db.submissionDao().repointLead(from, to)
            }
            "submissions" -> db.mediaDao().repointSubmission(from, to)
            "activities" -> db.mediaDao().repointActivity(from, to)
        }
    }

    override suspend fun delete(table: String, localId: String) = when (table) {
        "follow_ups" -> db.followUpDao().deleteByLocalId(localId)
        "submissions" -> db.submissionDao().deleteByLocalId(localId)
        "leads" -> db.leadDao().deleteByLocalId(localId)
        "activities" -> db.activityDao().deleteByLocalId(localId)
        else -> Unit
    }

    /**
     * The reference is stored only for leads, and other tables drop it.
     */
    override suspend fun stamp(
        table: String,
        localId: String,
        uuid: String,
        serverId: Long?,
        reference: String?,
    ) = when (table) {
        "follow_ups" -> db.followUpDao().applyServerIdentity(localId, uuid, serverId)
        "submissions" -> db.submissionDao().applyServerIdentity(localId, uuid, serverId)
        "leads" -> db.leadDao().applyServerIdentity(localId, uuid, serverId, reference)
        "activities" -> db.activityDao().applyServerIdentity(localId, uuid, serverId)
        else -> Unit
    }
}
