/*
 * Adapts a flow of stage entities into a flow of StageOption lists, emitting one converted list
 * per upstream list in the same order.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow of all stages mapped to the UI projection. */
internal class ObserveStagesMap(
    private val stages: Flow<List<PipelineStageEntity>>,
) : Flow<List<StageOption>> {
    /**
     * Each upstream list is emitted inside the same collect, so a slow collector holds back the
     * stage source.
     */
    override suspend fun collect(collector: FlowCollector<List<StageOption>>) {
        stages.collect { list ->
            collector.emit(list.map { StageOption(it.id, it.name, it.key, it.kind, it.color, it.position) })
        }
    }
}
