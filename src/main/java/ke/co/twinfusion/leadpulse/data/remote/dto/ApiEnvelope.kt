package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.data.remote.ApiErrorBody
import ke.co.twinfusion.leadpulse.data.remote.LenientApiError

import kotlinx.serialization.Serializable

/**
 * The API wrapper. `ok` is decoded through [FlexBool] and defaults to true when
 * absent.
 */
@Serializable
data class ApiEnvelope<T>(
    @Serializable(with = FlexBool::class) val ok: Boolean = true,
    val data: T? = null,
    // Decoded leniently through LenientPageMeta.
    @Serializable(with = LenientPageMeta::class) val meta: PageMeta? = null,
    // Decoded leniently through LenientApiError.
    @Serializable(with = LenientApiError::class) val error: ApiErrorBody? = null,
)
