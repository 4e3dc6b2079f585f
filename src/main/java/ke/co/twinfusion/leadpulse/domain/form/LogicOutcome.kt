package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * The logic engine's output: visibility, required and value effects derived from the current answers.
 *
 * `firedRules` keeps the ids of the rules that fired.
 */
data class LogicOutcome(
    val hiddenFields: Set<String> = emptySet(),
    val shownFields: Set<String> = emptySet(),
    /** field key → required override (true = force required, false = force optional). Absent = schema default. */
    val requiredOverrides: Map<String, Boolean> = emptyMap(),
    val hiddenPages: Set<String> = emptySet(),
    val shownPages: Set<String> = emptySet(),
    /** field key → JSON value assigned by a rule. */
    val setValues: Map<String, JsonElement> = emptyMap(),
    /** Target page id to jump to, or null. */
    val jumpToPage: String? = null,
    val firedRules: Set<String> = emptySet(),
) {
    /** Whether a field ends up visible after `show`/`hide` overrides (schema `hidden` stays hidden unless shown). */
    fun isFieldVisible(field: FormField): Boolean =
        field.key !in hiddenFields &&
            (field.key in shownFields ||
                (field.type != "hidden" && !field.alwaysHidden))

    /** Whether a field ends up required after `require`/`optional` overrides. */
    fun isFieldRequired(field: FormField): Boolean =
        requiredOverrides[field.key] ?: field.required

    /**
     * Hide wins when a page is in both sets. A page in neither set stays visible, so pages default
     * to visible.
     */
    fun isPageVisible(page: FormPage): Boolean = when {
        page.id in hiddenPages -> false
        page.id in shownPages -> true
        else -> true
    }

    companion object {
        /**
         * Empty outcome: fields keep their schema visibility and required flags, every page is
         * visible, and no values or jump apply.
         */
        val NONE = LogicOutcome()
    }
}
