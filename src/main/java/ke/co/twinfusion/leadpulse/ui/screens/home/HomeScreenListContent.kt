/*
 * Turns the home screen's state holders and callbacks into a receiver for LazyListScope, so an
 * instance can go wherever a list-building lambda is expected. Construction only stores
 * references. Each invoke forwards all of them, along with the receiving scope, to
 * homeScreenContent, which builds the items. The holders themselves are passed on rather than
 * their current values.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.state.HomeSummary
import ke.co.twinfusion.leadpulse.ui.state.LeadRow
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope

/** Builds the lazy list content of the home screen from the captured screen state. */
class HomeScreenListContent(
    private val session: State<SessionSnapshot>,
    private val onOpenLeads: () -> Unit,
    private val onOpenFollowUps: () -> Unit,
    private val onCapture: () -> Unit,
    private val summary: State<HomeSummary>,
    private val coroutineScope: CoroutineScope,
    private val graph: UiGraph,
    private val onRefresh: () -> Unit,
    private val leads: State<List<LeadRow>>,
    private val followUps: State<*>,
    private val recentLeads: State<List<LeadRow>>,
    private val onOpenLead: (String) -> Unit,
    private val filter: MutableState<*>,
    private val query: MutableState<String>,
    private val isLoading: State<Boolean>,
    private val errorMessage: State<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Every field is passed by name, so a new parameter on homeScreenContent needs a matching
        // field and constructor argument here.
        homeScreenContent(session=session, onOpenLeads=onOpenLeads, onOpenFollowUps=onOpenFollowUps, onCapture=onCapture, summary=summary, coroutineScope=coroutineScope, graph=graph, onRefresh=onRefresh, leads=leads, followUps=followUps, recentLeads=recentLeads, onOpenLead=onOpenLead, filter=filter, query=query, isLoading=isLoading, errorMessage=errorMessage, listScope=listScope)
    }
}
