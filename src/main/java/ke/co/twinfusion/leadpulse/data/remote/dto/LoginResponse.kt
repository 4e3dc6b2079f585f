/*
 * Models the login reply decoded with kotlinx.serialization, carrying the access and refresh
 * tokens, expiry, user and optional tenant, features, permissions, minimum client version and
 * server time. Absent optional keys fall back to their defaults, such as "Bearer" and 3600.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Features
import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only accessToken, refreshToken and user lack defaults, so a reply missing any of them fails to
 * decode.
 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String = "Bearer",
    // Read through FlexLong rather than the default Long serializer.
    @SerialName("expires_in")
    @Serializable(with = FlexLong::class)
    val expiresIn: Long = 3600,
    @SerialName("refresh_token") val refreshToken: String,
    val user: User,
    // The sections below each go through a lenient serializer.
    @Serializable(with = LenientTenant::class)
    val tenant: Tenant? = null,
    @Serializable(with = LenientFeatures::class)
    val features: Features = Features(),
    @Serializable(with = LenientStringListSerializer::class)
    val permissions: List<String> = emptyList(),
    @SerialName("min_client_version") val minClientVersion: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
)
