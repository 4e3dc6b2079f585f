/*
 * Lazy-list item that wires the summary card to the current SyncState. Sync now runs the
 * suspending sync in the supplied scope, while sign-in is requested on the session directly,
 * without a coroutine.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.SyncSummaryCard
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

@Composable
fun LazyItemScope.SyncSummaryItem(
    scope: CoroutineScope,
    graph: UiGraph,
    syncState: State<SyncState>,
) {
    SyncSummaryCard(
        state = syncState.value,
        onSyncNow = { scope.launch { graph.sync.syncNow() } },
        onSignIn = { graph.session.requireSignIn() },
    )
}
