package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexDouble
import kotlinx.serialization.Serializable

/**
 * A `{lat, lng}` center. Both coordinates go through the lenient
 * [FlexDouble] serializer.
 */
@Serializable
data class GeoCenter(
    @Serializable(FlexDouble::class)
    val lat: Double,
    @Serializable(FlexDouble::class)
    val lng: Double,
)
