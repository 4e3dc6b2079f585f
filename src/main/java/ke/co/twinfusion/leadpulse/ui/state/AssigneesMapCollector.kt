/*
 * Maps each emitted user-row list to UserOption items and emits it downstream, once per upstream
 * emission.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

import kotlinx.coroutines.flow.FlowCollector

/** Maps Room UserEntity rows to a UserOption list. */
class AssigneesMapCollector<T>(
  private val downstream: FlowCollector<List<UserOption>>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Erasure means only List is checked; wrong elements fail inside map.
    @Suppress("UNCHECKED_CAST")
    val list = (value as List<UserEntity>).map { UserOption(it.id, it.name, it.role, it.avatar) }
    downstream.emit(list)
  }
}
