package ke.co.twinfusion.leadpulse.domain.form

/**
 * The follow-up task produced by routing.
 */
public data class RoutingFollowUpResult(
    val dueDate: String,
    val dueTime: String,
    val type: String,
    val title: String,
    val priority: String,
    val reminderMinutesBefore: Int?,
    val assignTo: String?,
)
