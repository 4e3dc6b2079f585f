/*
 * String constants for the three states a follow-up can have.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** [FollowUp.status]. */
object FollowUpStatus {
    const val PENDING: String = "pending"
    const val DONE: String = "done"
    const val CANCELLED: String = "cancelled"
}
