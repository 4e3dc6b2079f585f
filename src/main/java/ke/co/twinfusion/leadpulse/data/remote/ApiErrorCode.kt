/*
 * Names the string values that an API error body's `code` field is compared against; since that
 * field defaults to "unknown" when missing, a body without a code matches none of these constants.
 */
package ke.co.twinfusion.leadpulse.data.remote

/**
 * The `code` values carried by [ApiErrorBody].
 */
object ApiErrorCode {
    const val VALIDATION_FAILED = "validation_failed"
    const val UNAUTHENTICATED = "unauthenticated"
    const val TOKEN_EXPIRED = "token_expired"
    const val INVALID_CREDENTIALS = "invalid_credentials"
    const val FORBIDDEN = "forbidden"
    const val TENANT_REQUIRED = "tenant_required"
    const val NOT_FOUND = "not_found"
    const val CONFLICT = "conflict"
    const val RATE_LIMITED = "rate_limited"
    const val TOO_LARGE = "too_large"
    const val CLIENT_TOO_OLD = "client_too_old"
    const val SERVER_ERROR = "server_error"
    const val MFA_REQUIRED = "mfa_required"
    const val NETWORK = "network"
}
