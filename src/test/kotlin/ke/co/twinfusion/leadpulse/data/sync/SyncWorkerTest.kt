/*
 * Checks, under Robolectric, that asking the sync scheduler for an immediate sync enqueues one
 * WorkManager job under the sync tag, and that the job succeeds against a stub server. Afterwards
 * the lead written locally must carry a uuid. The test first signs in through the app's own data
 * graph and stores the session. It then writes one lead and drives WorkManager's test harness: a
 * synchronous executor, constraints forced as met, and a polling loop, because the worker's
 * coroutine finishes on another thread.
 */
package ke.co.twinfusion.leadpulse.data.sync

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ke.co.twinfusion.leadpulse.DataModule
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceDto
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest
import ke.co.twinfusion.leadpulse.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A sync asked of the scheduler runs through WorkManager and the app's data graph. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncWorkerTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own stub server, which
     * stop() shuts down afterwards.
     */
    private val stub = StubServer.start()

    @After
    fun stop() = stub.stop()

    @Test
    fun syncNowRunsTheSyncWorker() = runBlocking {
        // Set up before the data graph is built and before any getInstance call, so the scheduler
        // and the lookups below use the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        val data = DataModule.get(context)
        // Points the API client at the stub before the login call that follows.
        data.sessionStore.setApiBaseUrl(stub.baseUrl)
        val login = data.api.login(LoginRequest("amina@jua.test", "amina-pass-1", DeviceDto(data.sessionStore.deviceId())))
        // The stored tokens are what the worker's calls will use. The tenant may be absent, hence
        // the safe call.
        data.sessionStore.saveSession(login.accessToken, login.refreshToken, login.expiresIn, login.user.id, login.tenant?.id)
        // The returned key is the local handle used to read the row back after the sync.
        val key = data.leadRepository.createLead(name = "Njeri Kiosk", phone = "+254755000444", geo = null, deviceId = "device-1")

        data.syncScheduler.syncNow()
        // single() fails the test unless exactly one job carries the sync tag.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(SyncScheduler.TAG_SYNC).get().single()
        // The test WorkManager holds constrained work until told its constraints are met, so
        // without this the job would stay enqueued.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)

        // The worker runs its coroutine off this thread: wait for it, a few seconds at most.
        var state = WorkInfo.State.RUNNING
        for (i in 1..100) {
            // Robolectric does not run posted main-thread tasks by itself, so the main looper is
            // drained before each read.
            shadowOf(Looper.getMainLooper()).idle()
            state = WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state
            if (state.isFinished) break
            Thread.sleep(50)
        }
        // If no read came back finished, this reports the last state read.
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        // The !! fails the test if the row is gone, and the uuid must then be set.
        assertNotNull(data.database.leadDao().findByKey(key)!!.uuid)
    }
}
