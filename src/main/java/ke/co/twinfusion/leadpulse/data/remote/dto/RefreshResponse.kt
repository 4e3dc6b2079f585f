/*
 * Maps snake_case token JSON keys onto camelCase properties.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both tokens are required, so decoding fails without either; token_type and expires_in fall back
 * to Bearer and 3600.
 */
@Serializable
data class RefreshResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String = "Bearer",
    @Serializable(with = FlexLong::class)
    @SerialName("expires_in") val expiresIn: Long = 3600L,
    @SerialName("refresh_token") val refreshToken: String,
)
