/*
 * Passes the whole UUID list to the follow-up DAO's soft delete in one call.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteFollowUps(uuids: List<String>) { db.followUpDao().softDeleteByUuids(uuids) }
