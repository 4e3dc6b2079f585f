/*
 * Soft-deletes users by uuid via the user DAO; an empty list is still passed through.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteUsers(uuids: List<String>) {
    val dao = db.userDao()
    dao.softDeleteByUuids(uuids)
}
