package ke.co.twinfusion.leadpulse

import android.content.Context
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.ui.screens.capture.CaptureDependencies
import ke.co.twinfusion.leadpulse.ui.screens.capture.DeviceLocationProvider
import ke.co.twinfusion.leadpulse.ui.screens.capture.MediaCaptureController
import ke.co.twinfusion.leadpulse.ui.state.ApiSessionStore
import ke.co.twinfusion.leadpulse.ui.state.RoomFollowUpsStore
import ke.co.twinfusion.leadpulse.ui.state.RoomFormCapturePort
import ke.co.twinfusion.leadpulse.ui.state.RoomFormMediaPort
import ke.co.twinfusion.leadpulse.ui.state.RoomLeadsStore
import ke.co.twinfusion.leadpulse.ui.state.RoomSyncStore
import ke.co.twinfusion.leadpulse.ui.state.RoomUpdatesStore
import ke.co.twinfusion.leadpulse.ui.state.SharedLocationSource
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Composition root for the app's object graph, installed into
 * [ke.co.twinfusion.leadpulse.ui.state.UiGraph].
 */
class AppWiring(context: Context) {

    /**
     * The graph keeps only the application context, so it holds no reference to any Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Process-scoped scope on Dispatchers.Default, shared by every store.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val data: DataGraph = DataModule.get(appContext)

    private val locationProvider = DeviceLocationProvider(appContext)
    private val locationSource = SharedLocationSource(locationProvider)

    // The signed-in user id as a StateFlow, shared by the stores that need it.
    private val currentUserId: StateFlow<Long?> = data.sessionStore.userId
        .stateIn(scope, SharingStarted.Eagerly, null)

    // Filled from the persisted device id in [install]; empty until then.
    private val deviceId = MutableStateFlow("")

    val session: ApiSessionStore
    val leads: RoomLeadsStore
    val followUps: RoomFollowUpsStore
    val sync: RoomSyncStore
    val updates: RoomUpdatesStore
    val capture: CaptureDependencies

    init {
        session = ApiSessionStore(
            appContext,
            data.sessionStore,
            { base: String -> ApiClient(data.sessionStore, base) },
            { data.syncScheduler.cancelAll() },
            { pendingMutations to pendingMedia },
            { data.sessionRepository.clearLocalData(true) },
            { userInitiated: Boolean ->
                if (userInitiated) {
                    // A sync started by the user takes a separate path from an automatic one.
                    data.syncRepository.syncNowUserInitiated()
                } else {
                    data.syncRepository.syncNow()
                }
            },
            { data.syncRepository.clearSignInRequired() },
        )

        // Leads, follow-ups and form capture share the one deviceId flow, so the value loaded in
        // install reaches all three.
        leads = RoomLeadsStore(data = data, scope = scope, currentUserId = currentUserId, deviceId = deviceId)

        followUps = RoomFollowUpsStore(data, currentUserId, deviceId)

        sync = RoomSyncStore(data, scope)

        updates = RoomUpdatesStore(data.updateChecker, scope)

        capture = CaptureDependencies(
            capturePort = RoomFormCapturePort(data = data, deviceId = deviceId, currentUserId = currentUserId),
            mediaPort = RoomFormMediaPort(data),
            locationPort = locationProvider,
            mediaController = MediaCaptureController(appContext),
        )
    }

    /**
     * Installs the graph into [ke.co.twinfusion.leadpulse.ui.state.UiGraph], loads the
     * persisted device id, keeps the pending sync counts current and starts background work.
     */
    fun install() {
        UiGraph.install(
            UiGraph(
                session = session,
                leads = leads,
                followUps = followUps,
                sync = sync,
                location = locationSource,
                updates = updates,
            ),
        )

        // Load the persisted device id; until then stores see the placeholder "".
        scope.launch { deviceId.value = data.sessionStore.deviceId() }

        // Keep the pending counts in step with the sync state.
        scope.launch {
            data.syncRepository.state.collect { s ->
                pendingMutations = s.pendingMutations + s.failedMutations
                pendingMedia = s.pendingMedia
            }
        }

        // When the backend reports that a tenant is required, ask the session to change workspace.
        data.api.onTenantRequired = {
            session.requestWorkspaceChange()
        }

        // The data layer's client follows the API base URL setting (the profile writes it).
        scope.launch {
            data.sessionStore.apiBaseUrl.collect { url -> url?.let { data.api.base = it.toHttpUrl() } }
        }

        data.startBackgroundWork()
    }

    // Pending sync counts handed to the session store; written from the collector
    // launched in [install].
    @Volatile private var pendingMutations: Int = 0
    /**
     * The lambda passed to ApiSessionStore reads these fields each time it is called, not when it
     * is built, so the session always gets the latest counts the collector has written.
     */
    @Volatile private var pendingMedia: Int = 0
}
