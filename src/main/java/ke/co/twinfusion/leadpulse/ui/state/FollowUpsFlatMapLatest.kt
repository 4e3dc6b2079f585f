package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the follow-up rows of the given lead, or an empty list when it has no local id. */
class FollowUpsFlatMapLatest(
  private val store: RoomLeadsStore
) : suspend (FlowCollector<List<FollowUpRow>>, LeadEntity?) -> Unit {
  override suspend fun invoke(
    collector: FlowCollector<List<FollowUpRow>>,
    entity: LeadEntity?
  ) {
    val localId = entity?.localId
    // With no lead, or a lead without a local id, one empty list is emitted and the flow
    // completes, so earlier rows are cleared.
    val flow: Flow<List<FollowUpRow>> = if (localId == null) {
      flowOf(emptyList())
    } else {
      combine(
        store.db.followUpDao().observeForLead(localId),
        store.users,
        FollowUpRowsCombiner(entity)
      )
    }
    // Suspends here for as long as the chosen flow keeps emitting.
    collector.emitAll(flow)
  }
}
