package ke.co.twinfusion.leadpulse.domain.form

/**
 * Follow-up configuration used for routing.
 */
public data class RoutingFollowUp(
    val dueFrom: String? = null,
    val dueTime: String = "09:00",
    val typeFrom: String? = null,
    val typeMap: Map<String, String> = emptyMap(),
    val titleMap: Map<String, String> = emptyMap(),
    val assignTo: String? = null,
    val priority: String = "normal",
    val reminderMinutesBefore: Int? = null,
)
