/*
 * Describes the routing outcome for one category value; every part is optional and null by
 * default.
 */
package ke.co.twinfusion.leadpulse.domain.form

data class CategoryRoutingRule(
    val stageKey: String? = null,
    val status: String? = null,
    val lostReasonFrom: String? = null,
    val createFollowUp: RoutingFollowUp? = null,
)
