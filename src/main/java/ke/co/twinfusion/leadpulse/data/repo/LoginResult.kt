/*
 * Sealed outcomes of a login attempt, so a when over them must handle success, an MFA step,
 * rejected credentials and an ApiException failure.
 */
package ke.co.twinfusion.leadpulse.data.repo

import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.domain.model.Features
import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User

/** Результат попытки login. */
sealed interface LoginResult {
    /**
     * Tenant and minClientVersion may be null; all other fields are always set.
     */
    data class Success(
        val user: User,
        val tenant: Tenant?,
        val features: Features,
        val permissions: List<String>,
        val minClientVersion: String?,
    ) : LoginResult

    /** Требуется MFA. */
    data object MfaRequired : LoginResult

    data class InvalidCredentials(val message: String) : LoginResult
    data class Failed(val error: ApiException) : LoginResult
}
