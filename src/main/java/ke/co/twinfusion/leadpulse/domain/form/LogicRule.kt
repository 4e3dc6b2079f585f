package ke.co.twinfusion.leadpulse.domain.form

/**
 * One rule. [condition] is evaluated; [then] actions apply on true, [otherwise] on false.
 */
data class LogicRule(
    val id: String,
    val name: String? = null,
    val condition: LogicGroup = LogicGroup(),
    val then: List<LogicActionSpec> = emptyList(),
    val otherwise: List<LogicActionSpec> = emptyList(),
)
