/*
 * Serializable settings where every field has a default, so missing keys decode; country defaults
 * to null.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingsDto(
    val timezone: String = "Africa/Nairobi",
    val currency: String = "KES",
    val locale: String = "en",
    val country: String? = null,
)
