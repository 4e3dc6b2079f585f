/*
 * Passes the whole UUID list to the activity DAO's soft delete in one call.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteActivities(uuids: List<String>) { db.activityDao().softDeleteByUuids(uuids) }
