/*
 * Renders the workspace card as a lazy-list item that reads the session snapshot for the current
 * workspace label and id. The card's action forwards to graph.session.requestWorkspaceChange. The
 * card itself clears nothing and switches nothing; it only passes the request to the session and
 * warns the user what a switch does.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * "Workspace" card: current workspace (name + id) and the "Change" action that
 * requests a workspace change from the session.
 */
internal class ProfileWorkspaceItem(
    private val graph: UiGraph,
    private val sessionSnapshot: State<SessionSnapshot>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val snapshot by sessionSnapshot
        // Keyed on the graph so the lambda isn't re-allocated every recomposition.
        val openChange = remember(graph) { { graph.session.requestWorkspaceChange() } }
        // The subtitle falls back to "Not selected" when there is no workspace label, while the
        // Current row below receives the raw null.
        SectionCard(
            title = "Workspace",
            subtitle = snapshot.workspaceLabel ?: "Not selected",
            actionLabel = "Change",
            onAction = openChange,
        ) {
            InfoRow("Current", snapshot.workspaceLabel)
            // The safe call keeps a missing id as null rather than turning it into the text
            // "null".
            InfoRow("Workspace id", snapshot.workspaceId?.toString())
            Text(
                "Switching workspace clears everything stored on this device and syncs the new workspace from scratch.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
