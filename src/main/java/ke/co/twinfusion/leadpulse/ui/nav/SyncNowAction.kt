package ke.co.twinfusion.leadpulse.ui.nav

import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that runs a manual sync from the main scaffold.
 */
internal class SyncNowAction(
    private val graph: UiGraph,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The scope is unused; syncNow runs in, and suspends, the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        graph.sync.syncNow()
    }
}
