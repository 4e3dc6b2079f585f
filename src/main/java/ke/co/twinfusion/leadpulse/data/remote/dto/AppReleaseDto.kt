/*
 * Holds one app release record, decoded with kotlinx.serialization from snake_case JSON keys
 * mapped by SerialName.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits any key still decodes. The six text
 * fields go through FlexString, and the two numeric fields, version code and size in bytes, go
 * through FlexOptionalLong.
 */
@Serializable
data class AppReleaseDto(
    @SerialName("latest_version") @Serializable(with = FlexString::class) val latestVersion: String? = null,
    @SerialName("version_code") @Serializable(with = FlexOptionalLong::class) val versionCode: Long? = null,
    @SerialName("download_url") @Serializable(with = FlexString::class) val downloadUrl: String? = null,
    @SerialName("sha256") @Serializable(with = FlexString::class) val sha256: String? = null,
    @SerialName("size_bytes") @Serializable(with = FlexOptionalLong::class) val sizeBytes: Long? = null,
    @SerialName("min_android") @Serializable(with = FlexString::class) val minAndroid: String? = null,
    @SerialName("landing_url") @Serializable(with = FlexString::class) val landingUrl: String? = null,
    @SerialName("min_client_version") @Serializable(with = FlexString::class) val minClientVersion: String? = null,
)
