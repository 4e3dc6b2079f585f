package ke.co.twinfusion.leadpulse.domain.form

/** Category-routing block: the field to route on and a rule per category value. */
data class CategoryRouting(
    val field: String,
    val rules: Map<String, CategoryRoutingRule> = emptyMap(),
)
