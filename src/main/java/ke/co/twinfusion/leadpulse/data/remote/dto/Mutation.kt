/*
 * Defines one serializable record of a change, which holds an action, a target table, optional row
 * identifiers, optional row data and timestamp strings.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, mutation_id, action, table and timestamp must be present, while any other key
 * that is missing becomes null.
 */
@Serializable
data class Mutation(
    @SerialName("mutation_id") val mutationId: String,
    val action: String,
    val table: String,
    @SerialName("client_id") val clientId: String? = null,
    val uuid: String? = null,
    val data: JsonObject? = null,
    @SerialName("base_updated_at") val baseUpdatedAt: String? = null,
    val timestamp: String,
)
