package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ke.co.twinfusion.leadpulse.ui.state.OutboxRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-row composer for an [OutboxRow]. The retry / delete / open
 * callbacks are `remember`ed so the same instance is handed to
 * [OutboxCard] while the row and the other inputs are unchanged.
 */
@Composable
private fun OutboxRowContent(
    row: OutboxRow,
    scope: CoroutineScope,
    graph: UiGraph,
    onOpenLead: (String) -> Unit,
) {
    // A new scope, graph or row rebuilds the callback, so it never acts on a stale row.
    val onRetry = remember(scope, graph, row) {
        {
            scope.launch { graph.sync.retry(row.mutationId) }
            // Makes the lambda return Unit instead of the launched Job.
            Unit
        }
    }
    val onDelete = remember(scope, graph, row) {
        {
            scope.launch { graph.sync.discard(row.mutationId) }
            Unit
        }
    }
    val onOpen: () -> Unit = remember(row, onOpenLead) { { row.recordKey?.let(onOpenLead) } }
    OutboxCard(
        row = row,
        onRetry = onRetry,
        onDiscard = onDelete,
        onOpenLead = onOpen,
    )
}
