package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * Final resolved form state: the field values as JSON elements together with
 * the logic outcome.
 */
data class ResolvedForm(
    /** field key → JSON value */
    val values: Map<String, JsonElement>,
    val outcome: LogicOutcome,
)
