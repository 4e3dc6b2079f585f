/*
 * Converts one stage to an entity and upserts it as a one-item list through the pipeline DAO.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.domain.model.PipelineStage

internal suspend fun SyncMerger.upsertStage(stage: PipelineStage) {
    val dao = db.pipelineDao()
    dao.upsertStages(listOf(stage.toEntity()))
}
