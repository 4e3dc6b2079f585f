/*
 * Turns the selected lead into a stream of its media rows and forwards every list from that stream
 * into the given collector, so a call lasts as long as the chosen flow keeps emitting.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Reactive media list for the selected lead. */
internal class ObserveMediaFlatMap(
    private val store: RoomLeadsStore,
) {
    suspend operator fun invoke(collector: FlowCollector<List<MediaRow>>, value: LeadEntity?) {
        val localId = value?.localId
        // A null lead, or a lead with no local id yet, yields a single empty list, so the
        // collector still gets one value.
        val flow: Flow<List<MediaRow>> = if (value == null || localId == null) {
            flowOf(emptyList())
        } else {
            // Every row carries the lead name captured at this call; a rename shows only after
            // invoke runs again with the updated entity.
            store.db.mediaDao().observeForLead(localId).map { list ->
                list.map { it.toRow(value.name) }
            }
        }
        collector.emitAll(flow)
    }
}
