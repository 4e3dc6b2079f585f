/*
 * Soft-deletes stages by id via the pipeline DAO; empty input returns early.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeleteStages(ids: List<Long>) {
    if (ids.isEmpty()) return
    val dao = db.pipelineDao()
    dao.softDeleteStages(ids)
}
