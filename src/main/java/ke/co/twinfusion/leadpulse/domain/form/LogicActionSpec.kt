package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * What a rule does when its conditions match. [target] is the field key the
 * action applies to; interpretation depends on [action].
 */
data class LogicActionSpec(
    val action: String,
    val target: String,
    val value: JsonElement? = null,
)
