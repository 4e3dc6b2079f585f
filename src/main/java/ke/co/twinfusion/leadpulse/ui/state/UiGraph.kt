package ke.co.twinfusion.leadpulse.ui.state

import android.content.Context
import ke.co.twinfusion.leadpulse.data.remote.ApiClient

/**
 * The set of UI-facing stores handed to [LeadPulseRoot].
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

      // Fallback when nothing was installed: an API-backed session over in-memory
      // demo stores. Memoized so a second resolve returns the same object.
      val ctx = context.applicationContext
      // The session store and every ApiClient it builds share one token store, whatever the base
      // URL.
      val tokens  = PrefsSessionTokens(ctx)
      // One DemoData backs the leads, follow-ups and sync stores, so they share the same in-memory
      // data.
      val preview = DemoData()
      // On sign-out the demo outbox and conflicts are emptied before the counters are recomputed.
      val session = ApiSessionStore(
        ctx,
        tokens,
        { base -> ApiClient(tokens, base) },
        pendingCounts = { preview.syncState.value.pendingMutations to preview.syncState.value.pendingMedia },
        onSignedOut = {
          preview.outbox.value = emptyList()
          preview.conflicts.value = emptyList()
          preview.recomputeCounters()
        },
      )
      // Storing the result makes later resolves return this graph until install replaces it.
      return UiGraph(
        session   = session,
        leads     = DemoLeadsStore(preview) { session.session.value.user?.id },
        followUps = DemoFollowUpsStore(preview),
        sync      = DemoSyncStore(preview),
        location  = DeviceLocationSource(ctx),
      ).also { installed = it }
    }
  }
}
