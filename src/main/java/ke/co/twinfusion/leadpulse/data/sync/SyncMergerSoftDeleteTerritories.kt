/*
 * Soft-deletes territories by id via the territory DAO, returning early on empty input.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteTerritories(ids: List<Long>) {
    if (ids.isEmpty()) return
    val dao = db.territoryDao()
    dao.softDeleteByIds(ids)
}
