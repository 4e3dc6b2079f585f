package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Request body for a form submission.
 */
@Serializable
data class FormSubmitRequest(
    @SerialName("client_id") val clientId: String,
    @SerialName("form_version") val formVersion: Int = 1,
    @Serializable(with = LenientJsonObject::class) val data: JsonObject,
    val geo: GeoPoint? = null,
    @Serializable(with = FlexBool::class) val consent: Boolean = false,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
)
