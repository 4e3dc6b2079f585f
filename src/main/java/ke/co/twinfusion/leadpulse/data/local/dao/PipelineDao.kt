package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity

@Dao
interface PipelineDao {
    /**
     * Flagged default first (is_default DESC puts 1 before 0), then case-insensitive name order.
     * Soft-deleted rows are hidden.
     */
    @Query("SELECT * FROM pipelines WHERE deleted_at IS NULL ORDER BY is_default DESC, name COLLATE NOCASE")
    fun observePipelines(): Flow<List<PipelineEntity>>

    /**
     * Sorted by pipeline, then position, so each pipeline's stages arrive together and in order.
     */
    @Query("SELECT * FROM pipeline_stages WHERE deleted_at IS NULL ORDER BY pipeline_id, position")
    fun observeStages(): Flow<List<PipelineStageEntity>>

    @Upsert suspend fun upsertPipelines(entities: List<PipelineEntity>)
    @Upsert suspend fun upsertStages(entities: List<PipelineStageEntity>)

    /**
     * Matches on id and only sets deleted_at; the row stays. An empty list matches no row.
     */
    @Query("UPDATE pipelines SET deleted_at = :deletedAt WHERE id IN (:ids)")
    suspend fun softDeletePipelines(ids: List<Long>, deletedAt: Long = System.currentTimeMillis())
    @Query("UPDATE pipeline_stages SET deleted_at = :deletedAt WHERE id IN (:ids)")
    suspend fun softDeleteStages(ids: List<Long>, deletedAt: Long = System.currentTimeMillis())

    /**
     * Hard delete, including soft-deleted rows. Stages are cleared by a separate call.
     */
    @Query("DELETE FROM pipelines") suspend fun clearPipelines()
    @Query("DELETE FROM pipeline_stages") suspend fun clearStages()

    /** The default pipeline (flagged default, else first by name). */
    @Query("SELECT * FROM pipelines WHERE deleted_at IS NULL ORDER BY is_default DESC, name COLLATE NOCASE LIMIT 1")
    suspend fun defaultPipeline(): PipelineEntity?

    @Query("SELECT * FROM pipeline_stages WHERE deleted_at IS NULL AND pipeline_id = :pipelineId ORDER BY position")
    fun observeStagesFor(pipelineId: Long): Flow<List<PipelineStageEntity>>

    /**
     * Returns null for a soft-deleted stage even though its row still exists.
     */
    @Query("SELECT * FROM pipeline_stages WHERE deleted_at IS NULL AND id = :id LIMIT 1")
    suspend fun findStage(id: Long): PipelineStageEntity?

    /**
     * A stage by its stable key (e.g. "won"). A key can repeat across pipelines, so this returns
     * only the first match.
     */
    @Query("SELECT * FROM pipeline_stages WHERE deleted_at IS NULL AND key = :key LIMIT 1")
    suspend fun findStageByKey(key: String): PipelineStageEntity?
}
