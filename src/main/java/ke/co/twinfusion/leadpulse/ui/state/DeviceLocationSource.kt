package ke.co.twinfusion.leadpulse.ui.state

import android.content.Context
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.screens.capture.DeviceLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Device-location source backed by [DeviceLocationProvider]. `hasPermission`
 * reflects what the provider itself knows and is re-read on every
 * `currentFix()` call, so a permission change is picked up even if
 * [onPermissionResult] never fires. When no fresh fix can be obtained, the
 * last known fix is returned.
 */
internal class DeviceLocationSource(context: Context) : LocationSource {

    /**
     * Application context, so this source never holds on to an Activity.
     */
    private val provider = DeviceLocationProvider(context.applicationContext)

    private val _lastFix = MutableStateFlow<GeoPoint?>(null)
    override val lastFix: StateFlow<GeoPoint?> = _lastFix.asStateFlow()

    private val _hasPermission = MutableStateFlow(provider.hasPermission)
    override val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    override suspend fun currentFix(timeoutMillis: Long): GeoPoint? {
        // Re-read on every call so a grant or revoke made outside the app is picked up.
        _hasPermission.value = provider.hasPermission
        if (!provider.hasPermission) return _lastFix.value
        // Any exception from refresh, or a null fix, falls back to the last fix and leaves it
        // unchanged, so a failure never clears a good fix.
        val fix = runCatching { withTimeoutOrNull(timeoutMillis) { provider.refresh() } }.getOrNull()
            ?: return _lastFix.value
        _lastFix.value = fix
        return fix
    }

    /**
     * The system grant result is advisory here: permission the provider
     * already holds still counts even if the reported result is a denial.
     */
    override fun onPermissionResult(granted: Boolean) {
        _hasPermission.value = granted || provider.hasPermission
    }
}
