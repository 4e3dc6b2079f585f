package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * No-op location port for environments without a real provider. `hasPermission` is false, [start]/[stop] do
 * nothing, and [observe]/[refresh] only ever report a location set through [setManual].
 */
object NoLocationPort : FormLocationPort {
    /**
     * Stays false even after setManual supplies a location.
     */
    override val hasPermission: Boolean get() = false
    /**
     * Starts null, so observe and refresh report null until setManual is called.
     */
    private val state = MutableStateFlow<GeoPoint?>(null)
    override fun start() {}
    override fun stop() {}
    override fun observe(): Flow<GeoPoint?> = state.asStateFlow()
    override suspend fun refresh(): GeoPoint? = state.value
    override fun setManual(lat: Double, lng: Double, addressText: String?) {
        // Each call replaces the previous point; StateFlow skips emitting a value equal to the
        // current one.
        state.value = GeoPoint(lat, lng, null, source = "manual", addressText = addressText)
    }
}
