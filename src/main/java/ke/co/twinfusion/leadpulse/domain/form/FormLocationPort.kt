package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.Flow

/**
 * Port through which forms obtain the device location.
 */
interface FormLocationPort {
    /** Whether location permission has been granted. */
    val hasPermission: Boolean

    fun start()

    fun stop()

    /**
     * Emitted points may be null, so collectors must handle a missing location.
     */
    fun observe(): Flow<GeoPoint?>

    /**
     * A null result must be handled.
     */
    suspend fun refresh(): GeoPoint?

    fun setManual(lat: Double, lng: Double, addressText: String? = null)
}
