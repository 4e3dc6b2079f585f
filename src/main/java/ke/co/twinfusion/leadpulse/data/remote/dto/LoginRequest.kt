package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Login request body. */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val device: DeviceDto,
    @SerialName("mfa_code") val mfaCode: String? = null,
)
