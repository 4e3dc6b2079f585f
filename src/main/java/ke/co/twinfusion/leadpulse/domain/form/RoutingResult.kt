package ke.co.twinfusion.leadpulse.domain.form

/**
 * Result of routing: a [categoryValue] is always present; the other fields
 * are optional.
 */
public data class RoutingResult(
    val categoryValue: String,
    val stageKey: String? = null,
    val status: String? = null,
    val lostReason: String? = null,
    val followUp: RoutingFollowUpResult? = null,
)
