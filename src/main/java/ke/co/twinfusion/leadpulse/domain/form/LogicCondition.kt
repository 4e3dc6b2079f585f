package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * A single leaf condition. [field] is the field key; [op] is the comparison
 * operator. [value] is the comparison operand.
 */
data class LogicCondition(
    val field: String,
    val op: String,
    val value: JsonElement? = null,
)
