/*
 * Models a form as the API sends it, decoded with kotlinx.serialization, with snake_case JSON keys
 * mapped to camelCase properties through SerialName. Numbers, booleans, the tag list and the
 * schema go through the custom Flex and Lenient serializers instead of the default ones. Only id
 * lacks a default, so it must be present; any other missing key falls back to its default, such as
 * version 1, status "draft", GPS capture on, GPS not required, manual pin allowed and public
 * access off. The schema stays a raw JsonObject, or null when absent.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexBool
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientJsonObject
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientStringListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Form definition as delivered by the API; the raw `schema` JSON object is kept as is.
 */
@Serializable
data class FormDefinition(
    @Serializable(FlexLong::class) val id: Long,
    val uuid: String? = null,
    val name: String = "",
    val slug: String? = null,
    val description: String? = null,
    val category: String? = null,
    val icon: String? = null,
    val color: String? = null,
    @Serializable(FlexInt::class) val version: Int = 1,
    val status: String = "draft",
    @SerialName("pipeline_id") @Serializable(FlexLong::class) val pipelineId: Long? = null,
    @SerialName("capture_gps") @Serializable(FlexBool::class) val captureGps: Boolean = true,
    @SerialName("require_gps") @Serializable(FlexBool::class) val requireGps: Boolean = false,
    @SerialName("allow_manual_pin") @Serializable(FlexBool::class) val allowManualPin: Boolean = true,
    @SerialName("public_enabled") @Serializable(FlexBool::class) val publicEnabled: Boolean = false,
    @SerialName("consent_text") val consentText: String? = null,
    @SerialName("success_message") val successMessage: String? = null,
    @SerialName("default_tags") @Serializable(LenientStringListSerializer::class) val defaultTags: List<String> = emptyList(),
    @SerialName("submissions_count") @Serializable(FlexInt::class) val submissionsCount: Int = 0,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    @Serializable(LenientJsonObject::class) val schema: JsonObject? = null,
) {
    // Getter-only, so it has no backing field and is not serialized. The exact, case-sensitive
    // match means the default "draft" or any other status gives false, and publishedAt is not
    // checked.
    val isPublished: Boolean get() = status == "published"
}
