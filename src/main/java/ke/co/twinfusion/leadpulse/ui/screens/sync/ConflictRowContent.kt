package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-row composer for a [ConflictRow]. The three click callbacks
 * are `remember`ed off the row and their other inputs, so the same
 * callback instance is reused while those inputs are unchanged.
 */
@Composable
private fun ConflictRowContent(
    row: ConflictRow,
    onOpenLead: (String) -> Unit,
    scope: CoroutineScope,
    graph: UiGraph,
) {
    // The callback is rebuilt only when the row or onOpenLead changes; otherwise the same instance
    // is reused.
    val onLeadClick = remember(row, onOpenLead) {
        OpenLeadAction(row, onOpenLead)
    }
    val onRequeue = remember(scope, graph, row) {
        {
            scope.launch { graph.sync.resolveConflict(row.conflictId, true) }
            // Without this, the lambda would return the launched Job instead of Unit.
            Unit
        }
    }
    val onAcceptServer = remember(scope, graph, row) {
        {
            scope.launch {
                graph.sync.resolveConflict(row.conflictId, false)
            }
            Unit
        }
    }
    // Keep mine requeues the local record; keep server accepts the server copy.
    ConflictCard(
        conflict = row,
        onOpenLead = onLeadClick,
        onKeepMine = onRequeue,
        onKeepServer = onAcceptServer,
    )
}
