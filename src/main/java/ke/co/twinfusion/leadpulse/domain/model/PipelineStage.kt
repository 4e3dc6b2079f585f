/*
 * Models one pipeline stage as read from JSON: snake_case keys map to camelCase properties, and
 * the id, position and count fields go through the FlexLong and FlexInt serializers. Every field
 * except id and pipeline_id has a default, so a payload missing the others still decodes. The
 * three flags below are derived from kind.
 */
package ke.co.twinfusion.leadpulse.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong

/**
 * One stage within a pipeline.
 *
 * [kind] is 'open' | 'won' | 'lost'.
 */
@Serializable
data class PipelineStage(
    @Serializable(with = FlexLong::class) val id: Long,
    @SerialName("pipeline_id") @Serializable(with = FlexLong::class) val pipelineId: Long,
    val name: String = "",
    val key: String? = null,
    val kind: String = "open",
    @SerialName("status_map") val statusMap: String? = null,
    val color: String? = null,
    @Serializable(with = FlexInt::class) val position: Int = 0,
    @Serializable(with = FlexInt::class) val probability: Int? = null,
    @SerialName("sla_hours") @Serializable(with = FlexInt::class) val slaHours: Int? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
) {
    /**
     * The comparison is exact and case-sensitive, so a kind such as "Open" or "archived" makes all
     * three flags false.
     */
    val isOpen: Boolean get() = kind == "open"
    /**
     * Because kind holds one string, at most one of these flags is true at a time.
     */
    val isWon: Boolean get() = kind == "won"
    val isLost: Boolean get() = kind == "lost"
}
