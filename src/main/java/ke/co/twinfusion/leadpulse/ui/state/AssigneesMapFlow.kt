/*
 * Wraps a user-row Flow so collecting it yields UserOption lists, with the mapping done by
 * AssigneesMapCollector on each upstream emission.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Room UserEntity rows to a UserOption list. */
class AssigneesMapFlow(
  private val users: Flow<List<UserEntity>>
) : Flow<List<UserOption>> {
  override suspend fun collect(collector: FlowCollector<List<UserOption>>) {
    users.collect(
      AssigneesMapCollector(
        collector
      )
    )
  }
}
