/*
 * Converts one user to an entity and upserts it as a one-item list via the user DAO.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.domain.model.User

internal suspend fun SyncMerger.upsertUser(user: User) {
    val dao = db.userDao()
    dao.upsertAll(listOf(user.toEntity()))
}
