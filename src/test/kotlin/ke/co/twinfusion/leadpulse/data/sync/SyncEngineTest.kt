package ke.co.twinfusion.leadpulse.data.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceDto
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest
import ke.co.twinfusion.leadpulse.data.repo.ActivityRepository
import ke.co.twinfusion.leadpulse.data.repo.FollowUpRepository
import ke.co.twinfusion.leadpulse.data.repo.LeadRepository
import ke.co.twinfusion.leadpulse.data.repo.MediaRepository
import ke.co.twinfusion.leadpulse.data.repo.SyncRepository
import ke.co.twinfusion.leadpulse.data.update.UpdateChecker
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import ke.co.twinfusion.leadpulse.stub.StubServer
import ke.co.twinfusion.leadpulse.util.network.NetworkMonitor
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The sync engine against the stand-in server, on a real Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncEngineTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val stub = StubServer.start()
    private val db = Room.inMemoryDatabaseBuilder(context, LeadPulseDatabase::class.java).allowMainThreadQueries().build()
    private val tokens = SessionTokens.inMemory("device-1")
    private val api = ApiClient(tokens, stub.baseUrl)
    private val outbox = Outbox(db)
    private val leads = LeadRepository(db, outbox)

    init {
        runBlocking {
            val login = api.login(LoginRequest("amina@jua.test", "amina-pass-1", DeviceDto("device-1")))
            tokens.saveTokensBlocking(login.accessToken, login.refreshToken, login.expiresIn)
        }
    }

    /**
     * Builds a new engine on each call, sharing the database, client and tokens. By default
     * updateGate returns null.
     */
    private fun engine(updateGate: suspend () -> String? = { null }) = SyncEngine(db, api, tokens, updateGate = updateGate)

    @After
    fun stop() {
        db.close()
        stub.stop()
    }

    @Test
    fun pushSendsNewRecordsAndAdoptsTheirServerIds() = runBlocking {
        // createLead returns the local key used for later lookups. At this point the lead exists
        // only on the device.
        val key = leads.createLead(name = "Kamau Hardware", phone = "+254722000111", geo = null, deviceId = "device-1")
        val activities = ActivityRepository(db, outbox)
        // The activity and the follow-up refer to the lead by its local key. After the sync, both
        // must carry the lead's server uuid.
        val activity = activities.logActivity(key, type = "call", outcome = "interested", geo = null, deviceId = "device-1")!!
        // The edit applies locally at once, before any sync, as the next line checks.
        activities.updateActivity(activity, buildJsonObject { put("subject", "Pump quote call") })
        assertEquals("Pump quote call", db.activityDao().findByKey(activity)!!.subject)
        FollowUpRepository(db, outbox).schedule(key, "Call back", dueAt = System.currentTimeMillis() + 86_400_000)

        val result = engine().sync()

        // The error's message serves as the assertion message, so a failed cycle shows why it
        // failed.
        assertTrue(result.error?.message, result.success)
        val lead = db.leadDao().findByKey(key)!!
        assertNotNull(lead.uuid)
        assertEquals("Kamau Hardware", stub.record("leads", lead.uuid!!)!!["name"]!!.jsonPrimitive.content)
        assertEquals(lead.uuid, db.activityDao().observeForLead(key).first().single().leadUuid)
        assertNotNull(db.activityDao().observeForLead(key).first().single().uuid)
        assertNotNull(db.followUpDao().observeForLead(key).first().single().uuid)
        // Every queued mutation has been sent and cleared.
        assertEquals(0, db.mutationQueueDao().pendingCount())
    }

    @Test
    fun pullStoresTheServersRecordsAndMovesTheWatermark() = runBlocking {
        val result = engine().sync()

        assertTrue(result.error?.message, result.success)
        // The seed holds three leads. Its stages include one of kind won, and its users include
        // Amina Wanjiru.
        assertEquals(3, db.leadDao().observeAll().first().size)
        assertTrue(db.pipelineDao().observeStages().first().any { it.kind == "won" })
        assertTrue(db.userDao().observeAll().first().any { it.name == "Amina Wanjiru" })
        // The stored lastSyncAt is the watermark that the next pull starts from.
        assertNotNull(db.syncMetaDao().lastSyncAt())
    }

    @Test
    fun anotherDevicesEditOfTheSameFieldIsAConflict() = runBlocking {
        // A first sync brings down the seed, so there is a lead with a uuid to edit.
        engine().sync()
        val lead = db.leadDao().observeAll().first().first { it.uuid != null }
        // Takes the first two stages that differ from the lead's current one, one for each device,
        // so both edits really change the field.
        val (theirs, mine) = db.pipelineDao().observeStages().first().map { it.id }.filter { it != lead.stageId }
        stub.editAsOtherDevice("leads", lead.uuid!!, buildJsonObject { put("stage_id", JsonPrimitive(theirs)) })
        leads.changeStage(lead.localId, mine)

        engine().sync()

        // SyncRepository is built here only so the conflicts are read through the repository
        // instead of the DAO.
        val repo = SyncRepository(db, engine(), SyncScheduler(context), NetworkMonitor(context))
        val conflict = repo.conflicts.first().single()
        // There is exactly one conflict: it is on stage_id and points at the lead's local id.
        assertEquals("stage_id", conflict.field)
        assertEquals(lead.localId, conflict.recordLocalId)
    }

    @Test
    fun thisDevicesTwoQueuedChangesOfOneFieldBothApply() = runBlocking {
        engine().sync()
        val lead = db.leadDao().observeAll().first().first { it.uuid != null }
        val (first, second) = db.pipelineDao().observeStages().first().map { it.id }.filter { it != lead.stageId }
        // Both edits are queued on this device before one sync. The later one must win without
        // raising a conflict.
        leads.changeStage(lead.localId, first)
        leads.changeStage(lead.localId, second)

        engine().sync()

        assertEquals(second.toString(), stub.record("leads", lead.uuid!!)!!["stage_id"]!!.jsonPrimitive.content)
        assertTrue(db.syncConflictDao().observeUnresolved().first().isEmpty())
    }

    @Test
    fun aCancelledCycleLeavesThePhaseIdle() = runBlocking {
        // Against a server that is gone, the pull waits between retries; the cycle is cancelled there.
        val gone = StubServer.start().apply { stop() }
        // The client points at a server that has already stopped, so every pull request fails to
        // connect.
        val engine = SyncEngine(db, ApiClient(tokens, gone.baseUrl), tokens, updateGate = { null })
        val cycle = launch { engine.sync() }
        // Suspends until the engine reports PULLING, so the cancellation lands inside the pull
        // instead of before it.
        engine.phase.first { it == SyncPhase.PULLING }

        cycle.cancelAndJoin()

        // Cancelling the cycle must not leave the phase stuck at PULLING.
        assertEquals(SyncPhase.IDLE, engine.phase.value)
    }

    @Test
    fun aRejectedCreateHoldsTheChangesThatDependOnIt() = runBlocking {
        // The lead is created with an empty name.
        val key = leads.createLead(name = "", geo = null, deviceId = "device-1")
        // Tagging queues a further change to the lead, which depends on its create.
        leads.setTags(key, listOf("walk-in"))

        engine().sync()

        // The rejection becomes one unresolved conflict of kind validation_failed.
        assertEquals("validation_failed", db.syncConflictDao().observeUnresolved().first().single().kind)
        // Exactly one queue row remains for the lead, and it is in the REJECTED state.
        assertEquals(MutationStatus.REJECTED, db.mutationQueueDao().forRecord(key).single().state)
        // The next batch is empty: the rejected create and the change held behind it both stay
        // out.
        assertTrue(db.mutationQueueDao().nextBatch().isEmpty())
    }

    @Test
    fun aFailedPhotoUploadIsRetriedPresignedUploadedAndConfirmed() = runBlocking {
        val key = leads.createLead(name = "Otieno Farm", phone = "+254733000222", geo = null, deviceId = "device-1")
        // 2 KB of bytes counting through 0 to 255 over and over, so the file is not empty.
        val photo = File(context.cacheDir, "shot.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val mediaRepository = MediaRepository(context, db)
        // attachExistingFile returns the local media id or null, hence the !!.
        val mediaId = mediaRepository.attachExistingFile(photo, leadKey = key)!!
        // The sync gives the lead a uuid before any upload is tried.
        engine().sync()
        // The server refuses the presign of a signed-out client; Retry makes the failed photo due again.
        MediaUploader(db, ApiClient(SessionTokens.inMemory("device-1"), stub.baseUrl)).uploadPending()
        assertEquals(MediaUploadState.FAILED, db.mediaDao().findByLocalId(mediaId)!!.uploadState)
        // retry takes the local media id that attachExistingFile returned.
        mediaRepository.retry(mediaId)

        val stats = MediaUploader(db, api).uploadPending()

        // confirmed counts the photos that were presigned, uploaded and confirmed in this pass:
        // one.
        assertEquals(1, stats.confirmed)
        val media = db.mediaDao().findByLocalId(mediaId)!!
        assertEquals(MediaUploadState.CONFIRMED, media.uploadState)
        assertNotNull(stub.record("media", media.mediaUuid!!))
    }

    @Test
    fun aMinimumVersionAboveTheAppsStopsSync() = runBlocking {
        // Test WorkManager is set up before UpdateChecker is created and runs its check.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        stub.setRelease(latestVersion = "9.1.0", minClientVersion = "9.0.0")
        val checker = UpdateChecker(context) { api }
        // The check runs before the sync, so syncGate has the advertised release to compare
        // against.
        checker.check(force = true)
        leads.createLead(name = "Wanjiku Salon", phone = "+254744000333", geo = null, deviceId = "device-1")

        // The gate returns a version string instead of null, and the engine stops with
        // ClientTooOld carrying that version.
        val result = engine(updateGate = { checker.syncGate() }).sync()

        assertEquals("9.0.0", (result.error as ApiException.ClientTooOld).minClientVersion)
        // The queued create is still pending and the lead has no uuid, so nothing was pushed.
        assertEquals(1, db.mutationQueueDao().pendingCount())
        assertNull(db.leadDao().observeAll().first().single().uuid)
    }
}
