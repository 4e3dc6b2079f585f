package ke.co.twinfusion.leadpulse.data.remote

import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog

/**
 * Maps HTTP/network outcomes into a small hierarchy the domain layer can branch on.
 */
sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * Only Network, Server and RateLimited are retryable. Every other subtype, including Malformed
     * and ClientTooOld, yields false, so callers that retry on this flag never repeat an auth,
     * validation or decode failure.
     */
    val isRetryable: Boolean
        get() = this is Network || this is Server || this is RateLimited

    /**
     * Each subtype built from an ApiErrorBody uses the server message unless it is blank or
     * whitespace-only. In that case a fixed fallback, here "Not signed in", becomes the exception
     * message.
     */
    class Unauthorized(val body: ApiErrorBody) : ApiException(body.message.ifBlank { "Not signed in" }) {
        // These flags compare the error code by exact string equality, so any other spelling or
        // casing reads as false.
        val mfaRequired: Boolean get() = body.code == "mfa_required"
        val invalidCredentials: Boolean get() = body.code == "invalid_credentials"
    }

    class Forbidden(val body: ApiErrorBody) : ApiException(body.message.ifBlank { "Not allowed" }) {
        val tenantRequired: Boolean get() = body.code == "tenant_required"
    }

    class NotFound(val body: ApiErrorBody) : ApiException(body.message.ifBlank { "Not found" })

    class Conflict(val body: ApiErrorBody) : ApiException(body.message.ifBlank { "Conflict" })

    class Validation(val body: ApiErrorBody, val httpCode: Int) :
        ApiException(body.message.ifBlank { "Validation failed" }) {
        // Reads through to body on every access rather than holding its own copy.
        val fields: Map<String, String> get() = body.fields
    }

    /**
     * Unlike the body-carrying subtypes, Malformed has no ApiErrorBody. Its diagnostics live in
     * detail, payloadExcerpt and httpCode, all optional.
     */
    class Malformed(
        message: String,
        cause: Throwable? = null,
        /** Technical description of the failure. */
        val detail: String? = null,
        /** Truncated raw body for diagnostics. */
        val payloadExcerpt: String? = null,
        val httpCode: Int? = null,
    ) : ApiException(message, cause) {

        /** What the end-user should see: a clear nudge to update, no technical noise. */
        val userMessage: String
            get() = "The server sent something this version of the app did not understand. " +
                "Update the app or contact support."

        /** Multi-line diagnostic text: the detail (or message) and the payload excerpt. */
        val details: String
            get() = listOfNotNull(
                detail ?: message,
                payloadExcerpt?.let { "Payload: $it" },
            ).joinToString("\n\n")

        companion object {
            // Cap handed to WireLog.excerpt, so the logged payload and the stored payloadExcerpt
            // are the same trimmed text.
            private const val PAYLOAD_EXCERPT_CHARS = 600

            /**
             * Build a malformed error from a deserialization failure and log the raw
             * payload excerpt through [WireLog].
             */
            fun fromDecodeFailure(where: String, cause: Throwable, rawBody: String): Malformed {
                val payload = WireLog.excerpt(rawBody, PAYLOAD_EXCERPT_CHARS)
                // For example, where "listLeads" with a SerializationException whose message is
                // "x" gives "listLeads: SerializationException: x".
                val detail = "$where: ${cause::class.simpleName}: ${cause.message}"
                // The warning is written before the exception is returned, so it is logged even if
                // the caller never throws it.
                WireLog.warn("Could not decode response — $detail\nPayload: $payload")
                // httpCode stays null on this path, since only the body text and the cause are
                // known here.
                return Malformed(
                    message = "Could not parse response: ${cause.message}",
                    cause = cause,
                    detail = detail,
                    payloadExcerpt = payload,
                )
            }
        }
    }

    class TooLarge(val body: ApiErrorBody) : ApiException(body.message.ifBlank { "Too large" })

    /**
     * retryAfterSeconds is nullable, so callers need their own delay when it is absent.
     */
    class RateLimited(val retryAfterSeconds: Long?, val body: ApiErrorBody) :
        ApiException(body.message.ifBlank { "Rate limited" })

    /**
     * The fallback embeds the status: a 503 with a blank message gives "Server error (503)".
     */
    class Server(val httpCode: Int, val body: ApiErrorBody) :
        ApiException(body.message.ifBlank { "Server error ($httpCode)" })

    /**
     * Uses the cause's message when present, otherwise "Network unavailable", and keeps the cause
     * for stack traces.
     */
    class Network(cause: Throwable) : ApiException(cause.message ?: "Network unavailable", cause)

    class ClientTooOld(val minClientVersion: String) :
        ApiException("This version of LeadPulse is no longer supported (need $minClientVersion)")
}
