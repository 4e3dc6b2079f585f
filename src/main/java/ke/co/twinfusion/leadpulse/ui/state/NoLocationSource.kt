/*
 * Implements LocationSource as a stub: lastFix stays null and currentFix returns null at once,
 * ignoring the timeout, while permission state starts false and follows onPermissionResult.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Location source that never provides a fix. */
class NoLocationSource : LocationSource {
    private val _lastFix = MutableStateFlow<GeoPoint?>(null)
    override val lastFix = _lastFix.asStateFlow()
    private val _hasPermission = MutableStateFlow(false)
    override val hasPermission = _hasPermission.asStateFlow()
    /**
     * Records the grant even though no fix ever follows, so hasPermission observers still see it.
     */
    override fun onPermissionResult(granted: Boolean) { _hasPermission.value = granted }
    override suspend fun currentFix(timeoutMillis: Long): GeoPoint? = null
}
