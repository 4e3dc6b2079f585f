package ke.co.twinfusion.leadpulse.domain.form

/**
 * A validation outcome: a per-field-key error map plus form-level errors. Empty map + empty list = valid.
 */
data class FormValidationResult(
    val errors: Map<String, String> = emptyMap(),
    val formErrors: List<String> = emptyList(),
) {
    val isValid: Boolean get() = errors.isEmpty() && formErrors.isEmpty()

    /**
     * Follows the error map's iteration order, which is insertion order only for maps that keep
     * one.
     */
    val firstErrorKey: String? get() = errors.keys.firstOrNull()

    val count: Int get() = errors.size + formErrors.size

    /** The page id of the first errored field that has one, or null if none does. */
    fun firstErrorPage(schema: FormSchema): String? =
        errors.keys.firstNotNullOfOrNull { schema.field(it)?.pageId }
}
