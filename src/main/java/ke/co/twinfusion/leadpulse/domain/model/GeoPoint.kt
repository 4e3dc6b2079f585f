/*
 * Holds one serializable location fix: coordinates, optional measurements, the source as a raw
 * string, and capture details. Numeric fields are read through FlexDouble.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexDouble
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(
    @Serializable(with = FlexDouble::class) val lat: Double,
    @Serializable(with = FlexDouble::class) val lng: Double,
    @Serializable(with = FlexDouble::class) val accuracy: Double? = null,
    @Serializable(with = FlexDouble::class) val altitude: Double? = null,
    @Serializable(with = FlexDouble::class) val heading: Double? = null,
    @Serializable(with = FlexDouble::class) val speed: Double? = null,
    val source: String = GeoSource.GPS.wire,
    @SerialName("captured_at") val capturedAt: String? = null,
    @SerialName("address_text") val addressText: String? = null,
) {
    /**
     * Matches source against each entry's lowercase wire name, so an unmatched string such as
     * "GPS" yields NONE.
     */
    val sourceEnum: GeoSource get() = GeoSource.entries.firstOrNull { it.wire == source } ?: GeoSource.NONE

    /** True when no threshold is given, or the reported accuracy is known and within it. */
    fun meetsAccuracy(minAccuracyMeters: Double?): Boolean {
        if (minAccuracyMeters == null) return true
        // A missing accuracy fails any threshold; accuracy 8.0 passes a limit of 10.0 but fails
        // 5.0.
        return (accuracy ?: return false) <= minAccuracyMeters
    }

    companion object {
        /**
         * Always null, and typed nullable so it can stand for no point.
         */
        val NONE: GeoPoint? = null
    }
}
