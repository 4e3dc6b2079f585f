/*
 * Connects the home sync summary card to the app graph. A manual sync runs graph.sync.syncNow() in
 * a coroutine launched on the caller's scope, the details action goes to onOpenSync, and sign-in
 * goes to the session.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.SyncSummaryCard
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

@Composable
internal fun LazyItemScope.SyncSummaryItem(
    scope: CoroutineScope,
    graph: UiGraph,
    onOpenSync: () -> Unit,
    syncState: State<SyncState>
) {
    val state by syncState
    // The callbacks are remembered against scope and graph, so the card keeps the same lambdas
    // across recompositions.
    SyncSummaryCard(
        state = state,
        onSyncNow = remember(scope, graph) { { scope.launch { graph.sync.syncNow() } } },
        onOpenDetails = onOpenSync,
        onSignIn = remember(graph) { { graph.session.requireSignIn() } }
    )
}
