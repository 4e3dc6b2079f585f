package ke.co.twinfusion.leadpulse

import android.content.Context
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.SessionStore
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.repo.ActivityRepository
import ke.co.twinfusion.leadpulse.data.repo.FollowUpRepository
import ke.co.twinfusion.leadpulse.data.repo.FormRepository
import ke.co.twinfusion.leadpulse.data.repo.LeadRepository
import ke.co.twinfusion.leadpulse.data.repo.MediaRepository
import ke.co.twinfusion.leadpulse.data.repo.SessionRepository
import ke.co.twinfusion.leadpulse.data.repo.SyncRepository
import ke.co.twinfusion.leadpulse.data.sync.MediaUploader
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.data.sync.SyncEngine
import ke.co.twinfusion.leadpulse.data.sync.SyncMerger
import ke.co.twinfusion.leadpulse.data.sync.SyncScheduler
import ke.co.twinfusion.leadpulse.data.update.UpdateChecker
import ke.co.twinfusion.leadpulse.util.network.NetworkMonitor

/**
 * The app's data layer wiring. Lazily builds the Room database and the network/sync stack once,
 * and hands out the repositories.
 */
class DataGraph(private val appContext: Context) {

    // Room database.
    val database: LeadPulseDatabase by lazy { LeadPulseDatabase.get(appContext) }

    // Session store, also used as the SessionTokens source.
    val sessionStore: SessionStore by lazy { SessionStore(appContext) }

    // Network client, using the base URL saved in the session store.
    val api: ApiClient by lazy {
        // The base URL is read on first use of api; AppWiring moves the client to a URL saved later.
        ApiClient(tokens = sessionStore, baseUrl = sessionStore.apiBaseUrlBlocking())
    }

    // Network connectivity, and the sync primitives that depend on it.
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(appContext) }
    /**
     * Single lazy instance, so the sync engine and every repository below share one outbox and one
     * merger.
     */
    val outbox: Outbox by lazy { Outbox(database) }
    val merger: SyncMerger by lazy { SyncMerger(database) }
    /**
     * The two lambdas look up updateChecker only when the engine calls them, so building the
     * engine does not also build the update checker.
     */
    val syncEngine: SyncEngine by lazy {
        SyncEngine(database, api, sessionStore, merger, outbox,
            updateGate = { updateChecker.syncGate() },
            onServerVerdict = { recommended -> updateChecker.onServerVerdict(recommended) })
    }

    // In-app update check; also consulted by the sync engine.
    val updateChecker: UpdateChecker by lazy { UpdateChecker(appContext) { api } }

    // Media upload engine.
    val mediaUploader: MediaUploader by lazy { MediaUploader(database, api) }

    // Schedules the background sync and media upload work.
    val syncScheduler: SyncScheduler by lazy { SyncScheduler(appContext) }

    // Repositories.
    val sessionRepository: SessionRepository by lazy { SessionRepository(database, api, sessionStore) }
    /**
     * These repositories all record changes through the same outbox that syncEngine uses.
     */
    val leadRepository: LeadRepository by lazy { LeadRepository(database, outbox) }
    val activityRepository: ActivityRepository by lazy { ActivityRepository(database, outbox) }
    val followUpRepository: FollowUpRepository by lazy { FollowUpRepository(database, outbox) }
    /**
     * Building formRepository also builds leadRepository if it does not exist yet.
     */
    val formRepository: FormRepository by lazy { FormRepository(database, outbox, leadRepository) }
    val mediaRepository: MediaRepository by lazy { MediaRepository(appContext, database) }

    /**
     * Kotlin's default lazy is synchronized, so each member here is built at most once per graph,
     * even when accessed from several threads.
     */
    val syncRepository: SyncRepository by lazy {
        SyncRepository(database, syncEngine, syncScheduler, networkMonitor)
    }

    /**
     * Start the background work: the periodic sync, the periodic media upload, and an update check.
     */
    fun startBackgroundWork() {
        syncScheduler.schedulePeriodicSync()
        syncScheduler.schedulePeriodicMediaUpload()
        // This is the first point that builds updateChecker unless the sync engine has already
        // asked it for a verdict.
        updateChecker.checkInBackground()
    }
}
