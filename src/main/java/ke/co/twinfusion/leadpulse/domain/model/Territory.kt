/*
 * Holds one territory decoded by kotlinx.serialization, with snake_case JSON keys mapped through
 * SerialName and both id and managerId read through the FlexLong serializer rather than the
 * default Long one.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default value, so decoding fails when it is absent, while any other missing key
 * simply takes its default.
 */
@Serializable
data class Territory(
    @Serializable(with = FlexLong::class) val id: Long,
    val name: String = "",
    val color: String? = null,
    val polygon: List<List<Double>> = emptyList(),
    val bbox: List<Double> = emptyList(),
    val center: GeoCenter? = null,
    @SerialName("manager_id") @Serializable(with = FlexLong::class) val managerId: Long? = null,
    @SerialName("agent_ids") val agentIds: List<Long> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
