/*
 * Sealed set of login results, so a when over it can be exhaustive; five cases are bare objects,
 * while four carry data such as error text or a version.
 */
package ke.co.twinfusion.leadpulse.ui.state

/** Outcome of a login attempt. */
sealed interface LoginOutcome {
    data object Success : LoginOutcome
    data object MfaRequired : LoginOutcome
    data object InvalidCredentials : LoginOutcome
    data object InvalidMfaCode : LoginOutcome
    data class FieldErrors(val fields: Map<String, String>) : LoginOutcome
    data class UpdateRequired(val minVersion: String) : LoginOutcome
    data class Incompatible(val message: String, val detail: String?) : LoginOutcome
    data object Offline : LoginOutcome
    data class Failed(val message: String) : LoginOutcome
}
