/*
 * Serializable request body that carries a device id, a client time string and a list of
 * mutations.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys device_id and client_time map to the camelCase properties, while mutations keeps
 * its own name.
 */
@Serializable
data class SyncPushRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("client_time") val clientTime: String,
    val mutations: List<Mutation>,
)
