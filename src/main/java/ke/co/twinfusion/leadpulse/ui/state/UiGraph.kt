package ke.co.twinfusion.leadpulse.ui.state

import android.content.Context
import ke.co.twinfusion.leadpulse.DataModule
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * The set of UI-facing stores handed to [ke.co.twinfusion.leadpulse.AppReadyGate].
 */
data class UiGraph(
  val session:   SessionStore,
  val leads:     LeadsStore,
  val followUps: FollowUpsStore,
  val sync:      SyncStore,
  val location:  LocationSource,
  // In-app updates. Defaults to [UpdatesStore.None].
  val updates:   UpdatesStore = UpdatesStore.None,
) {
  companion object {

    /** The graph for this process. Null until installed or first resolved. */
    @Volatile private var installed: UiGraph? = null

    /** Install the graph for this process. */
    fun install(graph: UiGraph) { installed = graph }

    /** Resolve the graph the root Composable should use for this launch. */
    fun resolve(context: Context): UiGraph {
      // Read the volatile field once so the null check and the return see the same graph.
      val graph = installed
      if (graph != null) return graph

      // Fallback when nothing was installed: an API-backed session over the Room stores of the
      // app's one data graph. Memoized so a second resolve returns the same object.
      val ctx = context.applicationContext
      val data = DataModule.get(ctx)
      // The session store and every ApiClient it builds share one token store, whatever the base
      // URL.
      val tokens  = data.sessionStore
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val userId = tokens.userId.stateIn(scope, SharingStarted.Eagerly, null)
      val deviceId = MutableStateFlow(tokens.deviceIdBlocking())
      val session = ApiSessionStore(ctx, tokens, { base -> ApiClient(tokens, base) })
      // Storing the result makes later resolves return this graph until install replaces it.
      return UiGraph(
        session   = session,
        leads     = RoomLeadsStore(data, scope, userId, deviceId),
        followUps = RoomFollowUpsStore(data, userId, deviceId),
        sync      = RoomSyncStore(data, scope),
        location  = DeviceLocationSource(ctx),
        updates   = RoomUpdatesStore(data.updateChecker, scope),
      ).also { installed = it }
    }
  }
}
