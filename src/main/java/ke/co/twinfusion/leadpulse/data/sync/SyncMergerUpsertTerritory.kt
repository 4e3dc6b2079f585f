/*
 * Converts one territory to an entity and upserts it as a one-item list through the territory DAO.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.domain.model.Territory

internal suspend fun SyncMerger.upsertTerritory(territory: Territory) {
    val dao = db.territoryDao()
    dao.upsertAll(listOf(territory.toEntity()))
}
