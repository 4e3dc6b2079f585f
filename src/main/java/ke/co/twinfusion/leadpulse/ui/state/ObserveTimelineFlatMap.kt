package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * flatMapLatest step: combines the five timeline source flows (activity, follow-up, media,
 * submission, users) for the selected lead's local id into a single observable list.
 */
internal class ObserveTimelineFlatMap(
    private val store: RoomLeadsStore,
) {
    suspend operator fun invoke(collector: FlowCollector<List<TimelineEntry>>, value: LeadEntity?) {
        val localId = value?.localId
        // With no local id there is nothing to query, so a single empty timeline is emitted.
        val flow: Flow<List<TimelineEntry>> = if (localId == null) flowOf(emptyList()) else
            combine(
                store.db.activityDao().observeForLead(localId),
                store.db.followUpDao().observeForLead(localId),
                store.db.mediaDao().observeForLead(localId),
                store.db.submissionDao().observeForLead(localId),
                store.users,
                ObserveTimelineCombiner(store),
            )
        collector.emitAll(flow)
    }
}
