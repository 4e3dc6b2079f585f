/*
 * Declares the flows that supply follow-up rows and counts, and the suspend actions that complete
 * or reschedule one follow-up by its key.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.Flow

/**
 * Source of follow-up rows and counts, and the actions that change follow-ups.
 */
interface FollowUpsStore {
    fun observe(scope: FollowUpScope): Flow<List<FollowUpRow>>
    fun observeDay(epochDay: Long): Flow<List<FollowUpRow>>
    fun observeCounts(): Flow<FollowUpCounts>

    /**
     * An activity is logged unless the caller passes false; notes and geo may be left null.
     */
    suspend fun complete(followUpKey: String, outcome: String, notes: String? = null, logActivity: Boolean = true, geo: GeoPoint? = null)
    suspend fun reschedule(followUpKey: String, dueAtMillis: Long, note: String? = null)
}
