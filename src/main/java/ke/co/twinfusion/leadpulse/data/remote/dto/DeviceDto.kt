package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** This device, as sent with login and device registration. */
@Serializable
data class DeviceDto(
    @SerialName("device_uuid") val deviceId: String,
    val platform: String = "android",
    @SerialName("device_name") val deviceModel: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("push_token") val pushToken: String? = null,
)

/** `POST devices/register` body: the device and, when known, where it is. */
@Serializable
data class DeviceRegisterRequest(
    val device: DeviceDto,
    val lat: Double? = null,
    val lng: Double? = null,
)
