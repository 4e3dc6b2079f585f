package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.SyncConflict
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One per-field difference in a sync conflict (snake_case on the wire:
 * `field`, `server_value`, `client_value`, `server_updated_at`). The values are arbitrary JSON,
 * so they're read as [JsonElement] and rendered via [toDisplayText] rather than coerced to one
 * scalar type.
 */
@Serializable
data class ConflictFieldDto(
    @Serializable(with = FlexString::class) val field: String = "",
    @SerialName("server_value") val serverValue: JsonElement? = null,
    @SerialName("client_value") val clientValue: JsonElement? = null,
    @SerialName("server_updated_at") val serverUpdatedAt: String? = null,
) {
    /** The value currently on the server, as display text. */
    fun serverText(): String? = serverValue.toDisplayText()

    /** The value this device sent, as display text. */
    fun clientText(): String? = clientValue.toDisplayText()

    /**
     * Arguments are positional and both values are Strings, so swapping server and client text
     * would still compile; keep this order. A missing field maps to an empty name, and the
     * timestamp passes through unparsed.
     */
    fun toDomain(): SyncConflict = SyncConflict(field, serverText(), clientText(), serverUpdatedAt)
}
