/*
 * Passes the whole UUID list to the form DAO's soft delete in one call.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteForms(uuids: List<String>) { db.formDao().softDeleteByUuids(uuids) }
