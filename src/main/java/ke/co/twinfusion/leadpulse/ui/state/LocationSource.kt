/*
 * Exposes the last fix and the permission state as StateFlows, plus a suspending fix request with
 * a nullable result and a 12-second default timeout.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.StateFlow

interface LocationSource {
    val lastFix: StateFlow<GeoPoint?>
    val hasPermission: StateFlow<Boolean>
    suspend fun currentFix(timeoutMillis: Long = 12_000L): GeoPoint?
    fun onPermissionResult(granted: Boolean)
}
