/*
 * Caches the last good fix and the permission flag as state flows; currentFix re-reads permission
 * on each call, refreshes only when permitted and keeps any non-null result, while
 * onPermissionResult starts the port on a grant.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.form.FormLocationPort
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A [LocationSource] backed by a [FormLocationPort]. A failed or missing fix falls back to the
 * last known one, which may be null.
 */
class SharedLocationSource(private val port: FormLocationPort) : LocationSource {

    private val _lastFix = MutableStateFlow<GeoPoint?>(null)
    override val lastFix: StateFlow<GeoPoint?> = _lastFix.asStateFlow()

    private val _hasPermission = MutableStateFlow(port.hasPermission)
    override val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    override suspend fun currentFix(timeoutMillis: Long): GeoPoint? {
        _hasPermission.value = port.hasPermission
        if (!port.hasPermission) return _lastFix.value
        // A throwing refresh counts as no fix, so the cached point is returned.
        val fresh = runCatching { port.refresh() }.getOrNull()
        if (fresh != null) _lastFix.value = fresh
        return fresh ?: _lastFix.value
    }

    override fun onPermissionResult(granted: Boolean) {
        // A denial leaves the flag true if the port still reports permission.
        _hasPermission.value = granted || port.hasPermission
        if (granted) port.start()
    }
}
