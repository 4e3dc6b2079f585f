package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * About section card; its content gets the graph plus the session and update state.
 */
@Composable
internal fun LazyItemScope.AboutSectionItem(
  graph: UiGraph,
  session: State<SessionSnapshot>,
  update: State<AppUpdateUi>,
) {
  // The State holders are passed down unread, so reading their values, and recomposing on change,
  // happens inside AppInfoSectionContent.
  SectionCard(title = "About") { AppInfoSectionContent(graph, session, update, this) }
}
