package ke.co.twinfusion.leadpulse.ui.screens.profile

import ke.co.twinfusion.leadpulse.ui.state.UiGraph

import kotlinx.coroutines.CoroutineScope

/** Runs a sync right away through [graph]'s sync store. */
internal class ProfileSyncAction(
    private val graph: UiGraph,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions from syncNow propagate to whichever coroutine launched this block.
        graph.sync.syncNow()
    }
}
