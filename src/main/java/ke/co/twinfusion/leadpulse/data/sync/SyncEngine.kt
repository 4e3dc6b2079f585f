package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase

class SyncEngine(
    private val db: LeadPulseDatabase,
    private val api: ApiClient,
    private val session: SessionTokens,
    private val merger: SyncMerger = SyncMerger(db),
    private val outbox: Outbox = Outbox(db),
    private val updateGate: suspend () -> String? = { null },
    /** Called with the server's verdict on whether the session is still recognised. */
    private val onServerVerdict: (authenticated: Boolean) -> Unit = {},
) {

    companion object {
        private const val TAG = "SyncEngine"
        private const val MAX_PULL_PAGES = 200
        private const val PUSH_WINDOW = 200
        private const val MAX_PUSH_BATCHES = 100

        const val SIGN_IN_REQUIRED_MESSAGE =
            "Sign in again to keep syncing. Nothing on this phone has been lost."
    }

    // Volatile because cycles run on IO-dispatcher threads, so a write made during one cycle is
    // visible to a later cycle on another thread.
    @Volatile
    private var recoveryFired = false

    // Starts IDLE and is exposed read-only through phase.
    private val _phase = MutableStateFlow(SyncPhase.IDLE)
    val phase: StateFlow<SyncPhase> = _phase.asStateFlow()

    private val gate = Mutex()

    /** Logs each pulled duplicate that is folded into its surviving row. */
    private val identityFolder = IdentityFolder(RoomIdentityRows(db)) { table, duplicate, survivor, uuid ->
        Log.w(TAG, "folding the pulled copy $table/$duplicate into $survivor before stamping $uuid")
    }

    // Switches to Dispatchers.IO, so callers on the main thread are not blocked.
    suspend fun sync(fullResync: Boolean = false): SyncResult = withContext(Dispatchers.IO) {
        // Only one cycle runs at a time. A second caller suspends on the mutex until the current
        // cycle finishes, then runs its own.
        gate.withLock { runCycle(fullResync) }
    }

}
