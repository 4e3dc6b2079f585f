/*
 * String constants naming each kind of activity, written as lowercase values.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** [Activity.type]. */
object ActivityType {
    const val CALL: String = "call"
    const val SMS: String = "sms"
    const val WHATSAPP: String = "whatsapp"
    const val EMAIL: String = "email"
    const val MEETING: String = "meeting"
    const val VISIT: String = "visit"
    const val NOTE: String = "note"
    /**
     * Multi-word kinds join their words with an underscore.
     */
    const val STAGE_CHANGE: String = "stage_change"
    const val ASSIGNMENT: String = "assignment"
}
