/*
 * Wraps the API base URL editor in a titled SectionCard and passes the draft state, coroutine
 * scope, graph and current base straight through to ApiBaseSectionContent.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ApiBaseItemContent(
    baseDraftState: MutableState<String>,
    scope: CoroutineScope,
    graph: UiGraph,
    apiBaseState: State<String>,
    item: LazyItemScope,
) {
        SectionCard(title = "API base URL", subtitle = "For testing against another environment") {
            // Here this is the card's content scope, handed on as the section's ColumnScope.
            ApiBaseSectionContent(baseDraftState, scope, graph, apiBaseState, this)
        }
}
