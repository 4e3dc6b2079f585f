package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Evaluates the schema's logic rules against the current answers and returns a
 * [ResolvedForm]: the recomputed values together with the [LogicOutcome] (hidden/shown
 * fields and pages, required overrides, `set_value` assignments, the page to jump to and
 * the matched rule ids). The schema itself is never modified.
 *
 * A `set_value` can change an answer that another rule reads. [resolve] therefore loops —
 * apply the pending values, recompute, re-evaluate, and stop when a pass changes nothing.
 */
object FormLogicEngine {

    /** Upper bound on cascade passes. */
    private const val MAX_PASSES = 6

    /**
     * Recompute derived values, evaluate [schema]'s logic against [values], and apply
     * `set_value` actions until the result is stable (or [MAX_PASSES] is reached).
     */
    fun resolve(schema: FormSchema, values: Map<String, JsonElement>): ResolvedForm {
        var current = FormCalculator.recompute(schema, values)
        var outcome = evaluate(schema, current)
        repeat(MAX_PASSES) {
            val mutated = applySetValues(current, outcome)
            val recomputed = FormCalculator.recompute(schema, mutated)
            val nextOutcome = evaluate(schema, recomputed)
            // Fixed point: neither the data nor the outcome changed → safe to stop.
            if (recomputed == current && nextOutcome == outcome) {
                return ResolvedForm(current, outcome)
            }
            current = recomputed
            outcome = nextOutcome
        }
        // After MAX_PASSES passes without a fixed point, the last recomputed values and the
        // outcome evaluated from them are returned as they stand.
        return ResolvedForm(current, outcome)
    }

    /**
     * Evaluate every logic rule in [schema] against [values], in order. A matching rule runs
     * its `then` actions, otherwise its `otherwise` actions; a later show/hide of the same
     * target overrides an earlier one.
     */
    fun evaluate(schema: FormSchema, values: Map<String, JsonElement>): LogicOutcome {
        if (schema.logic.isEmpty()) return LogicOutcome.NONE

        // Insertion-ordered collections keep results in rule and action order.
        val hiddenFields = LinkedHashSet<String>()
        val shownFields = LinkedHashSet<String>()
        val requiredOverrides = LinkedHashMap<String, Boolean>()
        val hiddenPages = LinkedHashSet<String>()
        val shownPages = LinkedHashSet<String>()
        val setValues = LinkedHashMap<String, JsonElement>()
        val matchedRuleIds = LinkedHashSet<String>()
        var jumpTo: String? = null

        for (rule in schema.logic) {
            val matches = matches(rule.condition, values)
            // A rule id is recorded whenever its condition matches, even if its then list is
            // empty.
            if (matches) matchedRuleIds.add(rule.id)
            val actions = if (matches) rule.then else rule.otherwise
            for (action in actions) {
                // Unrecognised action names are ignored.
                when (action.action) {
                    "show" -> {
                        shownFields.add(action.target)
                        hiddenFields.remove(action.target)
                    }
                    "hide" -> {
                        hiddenFields.add(action.target)
                        shownFields.remove(action.target)
                    }
                    "require" -> requiredOverrides[action.target] = true
                    "unrequire" -> requiredOverrides[action.target] = false
                    "set_value" -> {
                        val incoming = action.value
                        // A set_value without a value is skipped, so it cannot clear an answer; a
                        // later set_value on the same target replaces an earlier one.
                        if (incoming != null) setValues[action.target] = incoming
                    }
                    "show_page" -> {
                        shownPages.add(action.target)
                        hiddenPages.remove(action.target)
                    }
                    "hide_page" -> {
                        hiddenPages.add(action.target)
                        shownPages.remove(action.target)
                    }
                    // Only an active (condition-met) rule jumps.
                    "jump_to_page" -> if (matches) jumpTo = action.target
                }
            }
        }

        return LogicOutcome(
            hiddenFields,
            shownFields,
            requiredOverrides,
            hiddenPages,
            shownPages,
            setValues,
            jumpTo,
            matchedRuleIds,
        )
    }

    /** Copy [values] with every `set_value` target forced to its authored value. Returns the
     *  original map untouched when the rules set nothing that needs to change. */
    private fun applySetValues(
        values: Map<String, JsonElement>,
        outcome: LogicOutcome,
    ): Map<String, JsonElement> {
        if (outcome.setValues.isEmpty()) return values
        var out: MutableMap<String, JsonElement>? = null
        for ((fieldId, value) in outcome.setValues) {
            if (values[fieldId] != value) {
                (out ?: values.toMutableMap()).also { out = it }[fieldId] = value
            }
        }
        return out ?: values
    }

    /** A [LogicGroup] matches when its inline clauses and any nested groups satisfy the mode. */
    fun matches(group: LogicGroup, values: Map<String, JsonElement>): Boolean {
        if (group.isEmpty) return true // an empty condition is always true
        // Every clause and nested group is evaluated before combining; nothing short-circuits.
        val results = buildList {
            group.conditions.forEach { add(test(it, values)) }
            group.groups.forEach { add(matches(it, values)) }
        }
        return when (group.mode) {
            LogicGroup.Mode.ALL -> results.all { it }
            LogicGroup.Mode.ANY -> results.any { it }
        }
    }

    /** Test one condition against the answer of its field. Unknown operators never match. */
    fun test(condition: LogicCondition, values: Map<String, JsonElement>): Boolean {
        val actual = values[condition.field]
        val expected = condition.value
        return when (condition.op) {
            "eq" -> FormJson.looseEquals(actual, expected)
            "neq" -> !FormJson.looseEquals(actual, expected)
            "contains" -> contains(actual, expected)
            "not_contains" -> !contains(actual, expected)
            "empty" -> FormJson.isEmpty(actual)
            "not_empty" -> FormJson.isNotEmpty(actual)
            "gt" -> (FormJson.compare(actual, expected) ?: return false) > 0
            "gte" -> (FormJson.compare(actual, expected) ?: return false) >= 0
            "lt" -> (FormJson.compare(actual, expected) ?: return false) < 0
            "lte" -> (FormJson.compare(actual, expected) ?: return false) <= 0
            "in" -> isIn(actual, expected)
            "not_in" -> !isIn(actual, expected)
            "starts_with" -> FormJson.string(actual).orEmpty()
                .startsWith(FormJson.string(expected).orEmpty(), ignoreCase = true)
            else -> false // unknown operator
        }
    }

    /** actual contains expected — an element of a multi-select array, or a substring. */
    private fun contains(actual: JsonElement?, expected: JsonElement?): Boolean {
        // An empty expected value never matches, so not_contains is then true.
        if (expected == null || FormJson.isEmpty(expected)) return false
        if (actual is JsonArray) {
            val values = FormJson.stringList(actual)
            val needles = FormJson.stringList(expected)
            if (needles.isEmpty()) return false
            // Every needle must be present in the (possibly multi-select) value.
            return needles.all { n -> values.any { it.equals(n, ignoreCase = true) } }
        }
        val hay = FormJson.string(actual) ?: return false
        val needle = FormJson.string(expected) ?: return false
        // Case-insensitive substring: "Nairobi" contains "ROB".
        return hay.contains(needle, ignoreCase = true)
    }

    /** actual is one of the expected options (accepts a scalar expected or an array of options). */
    private fun isIn(actual: JsonElement?, expected: JsonElement?): Boolean {
        val options = FormJson.stringList(expected)
        // No options means in is false and not_in is true.
        if (options.isEmpty()) return false
        if (actual is JsonArray) {
            // Multi-select answer → match if any of its options is in the allowed set.
            val values = FormJson.stringList(actual)
            // Unlike contains, one overlapping option is enough here.
            return values.any { v -> options.any { it.equals(v, ignoreCase = true) } }
        }
        val v = FormJson.string(actual) ?: return false
        return options.any { it.equals(v, ignoreCase = true) }
    }
}
