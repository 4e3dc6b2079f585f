package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import kotlinx.coroutines.flow.Flow

/**
 * Access to the outbox (mutation queue).
 */
@Dao
interface MutationQueueDao {

    /** Enqueue a local mutation. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(entity: MutationQueueEntity): Long

    @Query("SELECT * FROM mutation_queue WHERE mutation_id = :mutationId LIMIT 1")
    suspend fun findByMutationId(mutationId: String): MutationQueueEntity?

    @Query("DELETE FROM mutation_queue WHERE mutation_id = :mutationId")
    suspend fun removeByMutationId(mutationId: String)

    @Query("UPDATE mutation_queue SET record_local_id = :to WHERE record_local_id = :from")
    suspend fun repointRecord(from: String, to: String)

    @Query("UPDATE mutation_queue SET record_uuid = :uuid WHERE record_local_id = :localId")
    suspend fun applyRecordUuid(localId: String, uuid: String)

    /** Local forward references that still have queued work and are not authoritative. */
    @Query("""
        SELECT DISTINCT local.value FROM mutation_queue
        CROSS JOIN json_each(mutation_queue.payload_json) AS local
        WHERE mutation_queue.state NOT IN ('APPLIED', 'REJECTED')
          AND (typeof(local.value) = 'text'
          AND local.value LIKE 'temp_l_%' OR typeof(local.value) = 'text' AND local.value LIKE 'temp_f_%'
          OR typeof(local.value) = 'text' AND local.value LIKE 'temp_s_%'
          OR typeof(local.value) = 'text' AND local.value LIKE 'temp_a_%'
          OR typeof(local.value) = 'text' AND local.value LIKE 'temp_m_%')
        ORDER BY local.value LIMIT 10000
    """)
    /**
     * json_each walks only the top level of payload_json, so ids nested in objects or arrays are
     * not returned. At most 10000 values come back.
     */
    suspend fun unresolvedClientIds(): List<String>

    /** Rewrite a client marker after the server accepts its referenced record. */
    @Query("""
        UPDATE mutation_queue
        SET payload_json = replace(payload_json, '"' || :tempId || '"', '"' || :uuid || '"')
        WHERE payload_json LIKE '%' || :tempId || '%'
    """)
    /**
     * The quotes make only a whole JSON string equal to tempId be replaced. "temp_l_7" changes, but
     * "temp_l_71" does not. LIKE is just a loose prefilter.
     */
    suspend fun rewriteRefsInPayloads(tempId: String, uuid: String)

    /** Release work that was held on a parent record identified by [localId] or [clientId]. */
    @Query("""
        UPDATE mutation_queue
        SET state = 'PENDING',
            last_error = ''
        WHERE state = 'REJECTED'
          AND (record_local_id = :localId OR payload_json LIKE '%"' || :clientId || '"%')
    """)
    /**
     * Only REJECTED rows come back. clientId must appear as a complete quoted string in the
     * payload.
     */
    suspend fun releaseDependents(localId: String, clientId: String)

    /** Park queued work that depends on the failed record; returns the number of rows held. */
    @Query("""
        UPDATE mutation_queue
        SET state = 'REJECTED',
            last_error = :error,
            last_attempt_at = :now
        WHERE id != :id
          AND state IN ('PENDING', 'RETRYING')
          AND (record_local_id = :localId OR payload_json LIKE '%"' || :clientId || '"%')
    """)
    /**
     * The failing row is excluded by id, and only PENDING or RETRYING rows are parked. IN_FLIGHT rows
     * are left alone. The return value is the count of parked rows.
     */
    suspend fun holdDependents(
        id: Long,
        localId: String,
        clientId: String,
        error: String,
        now: Long = System.currentTimeMillis(),
    ): Int

    /** Only valid on REJECTED rows per the state-machine guard. */
    @Query("""
        UPDATE mutation_queue
        SET state = CASE WHEN attempts > 0 THEN 'RETRYING' ELSE 'PENDING' END,
            attempts = CASE WHEN attempts > 0 THEN attempts - 1 ELSE attempts END,
            last_error = ''
        WHERE state = 'REJECTED' AND mutation_id = :mutationId
    """)
    /**
     * The attempt that parked the row is taken back, so attempts 3 becomes RETRYING with 2, while
     * attempts 0 becomes PENDING. Rows in any other state are untouched.
     */
    suspend fun requeue(mutationId: String)

    /**
     * This parks the row whatever its current state and counts the attempt.
     */
    @Query("UPDATE mutation_queue SET state = 'REJECTED', last_error = :error, attempts = attempts + 1, last_attempt_at = :now WHERE id = :id")
    suspend fun markFailed(id: Long, error: String, now: Long = System.currentTimeMillis())

    @Query("UPDATE mutation_queue SET state = 'RETRYING', last_error = :error, attempts = attempts + 1, last_attempt_at = :now WHERE id IN (:ids)")
    suspend fun markRetrying(ids: List<Long>, error: String, now: Long = System.currentTimeMillis())

    /** Increment attempts and set terminal-ish state after an API response. */
    @Query("""
        UPDATE mutation_queue
        SET state = :state,
            last_error = :error,
            attempts = attempts + 1,
            last_attempt_at = :now
        WHERE id = :id
    """)
    /**
     * A null error stores NULL in last_error, which is distinct from the '' other queries write.
     */
    suspend fun recordAttempt(
        id: Long,
        state: MutationStatus,
        error: String?,
        now: Long = System.currentTimeMillis(),
    )

    /**
     * This is FIFO by timestamp, and id breaks ties so equal timestamps keep insertion order.
     */
    @Query("""
        SELECT * FROM mutation_queue
        WHERE state IN ('PENDING', 'RETRYING')
        ORDER BY timestamp_iso ASC, id ASC
        LIMIT :limit
    """)
    suspend fun nextBatch(limit: Int = 50): List<MutationQueueEntity>

    @Query("SELECT * FROM mutation_queue WHERE record_local_id = :localId ORDER BY timestamp_iso ASC, id ASC")
    suspend fun forRecord(localId: String): List<MutationQueueEntity>

    @Query("SELECT COUNT(*) FROM mutation_queue WHERE state IN ('PENDING', 'RETRYING')")
    suspend fun pendingCount(): Int

    /**
     * Child records count too: "lead-5" also counts "lead-5-2". An _ in localId acts as a LIKE
     * wildcard.
     */
    @Query("""
        SELECT COUNT(*) FROM mutation_queue
        WHERE state IN ('PENDING', 'RETRYING')
          AND (record_local_id = :localId OR record_local_id LIKE :localId || '-%')
    """)
    suspend fun outstandingForRecord(localId: String): Int

    /**
     * There is no state filter, so parked and accepted creates are included.
     */
    @Query("SELECT DISTINCT record_local_id FROM mutation_queue WHERE `table` = 'leads' AND action = 'create'")
    suspend fun recordsAwaitingCreate(): List<String>

    /** Remove a successfully-synced batch. */
    @Query("DELETE FROM mutation_queue WHERE id IN (:ids)")
    suspend fun remove(ids: List<Long>)

    /**
     * The guard keeps APPLIED and REJECTED rows from being overwritten. Moving to RETRYING
     * clears last_error, and any other target keeps it.
     */
    @Query("""
        UPDATE mutation_queue
        SET state = :state, last_error = CASE WHEN :state = 'RETRYING' THEN '' ELSE last_error END
        WHERE id IN (:ids)
          AND state IN ('PENDING', 'RETRYING', 'IN_FLIGHT')
    """)
    suspend fun setState(ids: List<Long>, state: MutationStatus)

    /**
     * This returns the subset of ids still live, so rows removed or parked meanwhile drop out.
     */
    @Query("SELECT id FROM mutation_queue WHERE id IN (:ids) AND state IN ('PENDING', 'RETRYING', 'IN_FLIGHT')")
    suspend fun stillQueued(ids: List<Long>): List<Long>

    @Query("SELECT * FROM mutation_queue ORDER BY timestamp_iso DESC")
    fun observeAll(): Flow<List<MutationQueueEntity>>

    @Query("SELECT COUNT(*) FROM mutation_queue WHERE state IN ('PENDING', 'RETRYING')")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM mutation_queue WHERE state = 'REJECTED'")
    fun observeRejectedCount(): Flow<Int>

    @Query("DELETE FROM mutation_queue")
    suspend fun clear()
}
