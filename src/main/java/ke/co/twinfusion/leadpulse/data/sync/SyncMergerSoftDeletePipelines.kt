/*
 * Soft-deletes pipelines by id through the pipeline DAO, skipping empty lists.
 */
package ke.co.twinfusion.leadpulse.data.sync

internal suspend fun SyncMerger.softDeletePipelines(ids: List<Long>) {
    if (ids.isEmpty()) return
    val dao = db.pipelineDao()
    dao.softDeletePipelines(ids)
}
