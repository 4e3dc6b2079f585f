/*
 * Passes the whole UUID list to the lead DAO's soft delete in one call.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteLeads(uuids: List<String>) { db.leadDao().softDeleteByUuids(uuids) }
