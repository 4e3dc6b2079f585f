/*
 * Renders the profile screen's sync card inside a lazy list item, reading the last success time
 * and the queued counts from the shared sync state. Its "Open" action leaves navigation to the
 * caller, while "Sync now" launches ProfileSyncAction on the given scope and is disabled while the
 * state reports busy.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SyncSection(
    onOpenSync: () -> Unit,
    syncState: State<SyncState>,
    scope: CoroutineScope,
    graph: UiGraph,
) {
    // Only show a relative time when a successful sync has happened
    val lastSuccess = Fmt.relative(syncState.value.lastSuccessAt)
        .takeIf { syncState.value.lastSuccessAt != null }
    // When lastSuccessAt is null, lastSuccess stays null and the subtitle reads "Last successful
    // never".
    SectionCard(
        title = "Sync",
        subtitle = "Last successful ${lastSuccess ?: "never"}",
        actionLabel = "Open",
        onAction = onOpenSync,
    ) {
        // Reading syncState.value here makes these rows recompose whenever the state changes.
        InfoRow("Queued changes", syncState.value.pendingMutations.toString())
        InfoRow("Queued uploads", syncState.value.pendingMedia.toString())
        InfoRow("Conflicts", syncState.value.conflicts.toString())
        // The click only launches the action on the caller's scope, so the handler itself never
        // waits for the sync to finish.
        OutlinedButton(
            onClick = { scope.launch(block = ProfileSyncAction(graph)) },
            enabled = !syncState.value.isBusy,
            modifier = Modifier.fillMaxWidth().heightIn(min = Spacing.touchTarget),
        ) { Text("Sync now") }
    }
}
