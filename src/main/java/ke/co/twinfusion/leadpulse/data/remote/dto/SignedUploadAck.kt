package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/** Ack for a signed upload. */
@Serializable
data class SignedUploadAck(
    val uuid: String? = null,
    @Serializable(with = FlexLong::class) val bytes: Long = 0L,
)
