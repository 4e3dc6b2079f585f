package ke.co.twinfusion.leadpulse.data.remote

import ke.co.twinfusion.leadpulse.data.remote.dto.LenientStringMapSerializer
import kotlinx.serialization.Serializable

/** The `{code, message, fields?}` error body returned by the API. */
@Serializable
data class ApiErrorBody(
    val code: String = "unknown",
    val message: String = "",
    // A keyed bag of field → message strings. The lenient serializer tolerates values that
    // aren't plain strings, so one odd entry can't abort parsing the whole body.
    @Serializable(with = LenientStringMapSerializer::class) val fields: Map<String, String> = emptyMap(),
)
