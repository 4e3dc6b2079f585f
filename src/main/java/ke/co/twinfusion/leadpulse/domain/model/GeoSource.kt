/*
 * Lists where a location fix came from; wire lowercases the constant name, which matches each
 * @SerialName value, so NETWORK gives "network".
 */
package ke.co.twinfusion.leadpulse.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GeoSource {
    @SerialName("gps") GPS,
    @SerialName("network") NETWORK,
    @SerialName("manual") MANUAL,
    @SerialName("ip") IP,
    @SerialName("none") NONE;

    val wire: String get() = name.lowercase()
}
