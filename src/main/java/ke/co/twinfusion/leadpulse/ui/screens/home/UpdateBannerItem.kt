/*
 * Renders the app-update banner from the current AppUpdateUi state and gives it graph.updates as
 * its store. The delegated read recomposes the item whenever the update state changes.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import ke.co.twinfusion.leadpulse.ui.components.UpdateBanner
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

@Composable
internal fun LazyItemScope.UpdateBannerItem(graph: UiGraph, update: State<AppUpdateUi>) {
    val state by update
    UpdateBanner(update = state, store = graph.updates)
}
