/*
 * Converts one pipeline to an entity and upserts it as a one-item list through the pipeline DAO.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.domain.model.Pipeline

internal suspend fun SyncMerger.upsertPipeline(pipeline: Pipeline) {
    val dao = db.pipelineDao()
    dao.upsertPipelines(listOf(pipeline.toEntity()))
}
