package ke.co.twinfusion.leadpulse.data.remote

import ke.co.twinfusion.leadpulse.data.remote.dto.LenientNullableObjectSerializer

/** Lenient serializer for the error body of the API wrapper. */
object LenientApiError : LenientNullableObjectSerializer<ApiErrorBody>(ApiErrorBody.serializer())
