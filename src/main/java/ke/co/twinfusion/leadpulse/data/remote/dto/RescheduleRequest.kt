/*
 * Carries a new due time and an optional reminder time as strings under snake_case keys.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RescheduleRequest(
    @SerialName("due_at") val dueAt: String,
    @SerialName("reminder_at") val reminderAt: String? = null,
)
