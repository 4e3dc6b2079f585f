/*
 * Holds one form submission as JSON-serializable data: which form and version it answers, an
 * optional link to a lead, the answers and core fields as raw JSON values, optional location,
 * consent, and timestamps kept as unparsed strings.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexBool
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientGeo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only clientId and formId lack defaults, so kotlinx decoding requires just those two keys; any
 * other absent key falls back to its default, such as formVersion 1 or empty maps.
 */
@Serializable
data class Submission(
    @SerialName("client_id") val clientId: String,
    // Ids, versions and flags go through the Flex* serializers for lenient decoding.
    @SerialName("form_id") @Serializable(FlexLong::class) val formId: Long,
    @SerialName("form_version") @Serializable(FlexInt::class) val formVersion: Int = 1,
    @SerialName("lead_uuid") val leadUuid: String? = null,
    @SerialName("lead_ref") val leadRef: String? = null,
    val answers: Map<String, JsonElement> = emptyMap(),
    val core: Map<String, JsonElement> = emptyMap(),
    // Geo is decoded leniently through LenientGeo.
    @Serializable(LenientGeo::class) val geo: GeoPoint? = null,
    @Serializable(FlexBool::class) val consent: Boolean = false,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
