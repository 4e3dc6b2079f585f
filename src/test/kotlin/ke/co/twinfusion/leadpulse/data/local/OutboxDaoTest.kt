/*
 * Checks the mutation queue and the conflict table on an in-memory database. The queue test shows
 * that batches are ordered by timestamp, not by insertion. It also checks holding and releasing:
 * when a create fails, the mutations that refer to its temporary record stay out of later batches
 * until the create is requeued and they are released. The conflict test counts unresolved
 * conflicts, resolves them for a whole record, and then resolves one by its id.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OutboxDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LeadPulseDatabase::class.java)
        .allowMainThreadQueries().build()
    private val queue = db.mutationQueueDao()
    private val conflicts = db.syncConflictDao()

    @After fun close() = db.close()

    /**
     * Builds a queue row from just the fields these tests vary. Only the lead's create passes a
     * clientId.
     */
    private fun mutation(id: String, table: String, action: String, localId: String, payload: String, at: String, clientId: String? = null) =
        MutationQueueEntity(mutationId = id, table = table, action = action, clientId = clientId,
            recordLocalId = localId, payloadJson = payload, timestampIso = at)

    @Test
    fun nextBatchReturnsNewMutationsInOrderAndSkipsHeldOnes() = runBlocking {
        val leadId = queue.enqueue(mutation("m-lead", "leads", "create", "temp_l_1", """{"name":"Amina"}""", "2025-01-01T10:00:02Z", "temp_l_1"))
        queue.enqueue(mutation("m-note", "activities", "create", "temp_a_1", """{"lead_ref":"temp_l_1"}""", "2025-01-01T10:00:03Z"))
        queue.enqueue(mutation("m-other", "leads", "update", "lead-7", """{"stage_id":2}""", "2025-01-01T10:00:01Z"))
        // m-other was enqueued last but is stamped 10:00:01, so it comes first in the batch.
        assertEquals(listOf("m-other", "m-lead", "m-note"), queue.nextBatch().map { it.mutationId })
        // m-note is also a create but is not listed. Only the lead's create, the one with a
        // clientId, is.
        assertEquals(listOf("temp_l_1"), queue.recordsAwaitingCreate())

        // enqueue returned the row id, and markFailed and holdDependents take that id, not the
        // mutation id.
        queue.markFailed(leadId, "refused")
        // Holds the one other mutation tied to temp_l_1, the note whose payload names it as
        // lead_ref, and returns how many were held.
        assertEquals(1, queue.holdDependents(leadId, "temp_l_1", "temp_l_1", "waiting"))
        assertEquals(listOf("m-other"), queue.nextBatch().map { it.mutationId })
        // The rejected count covers both the failed create and the held note.
        assertEquals(2, queue.observeRejectedCount().first())

        // requeue takes the mutation id string and puts the create in the RETRYING state. After
        // releaseDependents, the batch is back to all three rows in timestamp order.
        queue.requeue("m-lead")
        queue.releaseDependents("temp_l_1", "temp_l_1")
        assertEquals(MutationStatus.RETRYING, queue.findByMutationId("m-lead")!!.state)
        assertEquals(listOf("m-other", "m-lead", "m-note"), queue.nextBatch().map { it.mutationId })
    }

    @Test
    fun unresolvedConflictsCountAndResolve() = runBlocking {
        // Two conflicts from one mutation on different fields of temp_l_1, and one conflict on a
        // follow-up with no field set.
        conflicts.insertAll(listOf(
            SyncConflictEntity(mutationId = "m-1", table = "leads", recordLocalId = "temp_l_1", field = "phone"),
            SyncConflictEntity(mutationId = "m-1", table = "leads", recordLocalId = "temp_l_1", field = "stage_id"),
            SyncConflictEntity(mutationId = "m-2", table = "follow_ups", recordLocalId = "temp_f_1"),
        ))
        assertEquals(3, conflicts.unresolvedCount())

        // Resolves both temp_l_1 rows at once, so the follow-up is left as the only unresolved
        // conflict.
        conflicts.resolveForRecord("temp_l_1")
        assertEquals(1, conflicts.observeUnresolvedCount().first())
        assertEquals(listOf("temp_f_1"), conflicts.observeUnresolved().first().map { it.recordLocalId })
        // observeForRecord still returns both resolved rows, so it does not filter on resolution.
        assertEquals(2, conflicts.observeForRecord("temp_l_1").first().size)

        // resolve takes the row's generated id, read back from the one unresolved conflict.
        conflicts.resolve(conflicts.observeUnresolved().first().single().id)
        assertEquals(0, conflicts.unresolvedCount())
    }
}
