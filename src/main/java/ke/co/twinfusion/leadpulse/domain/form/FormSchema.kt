package ke.co.twinfusion.leadpulse.domain.form

/**
 * The parsed, engine-ready form.
 *
 * Construct via [toFormSchema] (the parser); [EMPTY] is the "no schema loaded yet" placeholder.
 */
data class FormSchema(
    val version: Int = 1,
    val settings: FormSettings = FormSettings(),
    val pages: List<FormPage> = emptyList(),
    val logic: List<LogicRule> = emptyList(),
    /** `core column → schema field key` map. */
    val mapping: Map<String, String> = emptyMap(),
) {
    /** All fields across pages, in order. */
    val fields: List<FormField> = pages.flatMap { it.fields }

    /** field key -> field, for constant-time lookup. */
    val fieldsByKey: Map<String, FormField> = fields.associateBy { it.key }

    /** page id -> page. */
    val pagesById: Map<String, FormPage> = pages.associateBy { it.id }

    /**
     * Matched case-insensitively, so "Paged" also counts; "single" and any unrecognised layout
     * string fall back to non-paged.
     */
    val isPaged: Boolean get() = settings.layout.equals(LAYOUT_PAGED, ignoreCase = true)

    /** The field with the given key, if any. */
    fun field(key: String?): FormField? = key?.let { fieldsByKey[it] }

    /** The field for a given core mapping slot, if mapped. */
    fun mappedField(coreColumn: String): FormField? = field(mapping[coreColumn])

    /**
     * True even when pages exist, as long as none of them holds a field.
     */
    val isEmpty: Boolean get() = fields.isEmpty()

    companion object {
        const val LAYOUT_PAGED = "paged"
        const val LAYOUT_SINGLE = "single"

        /** Core lead columns addressable via [mapping]. */
        val CORE_COLUMNS = listOf(
            "name", "email", "phone", "company", "job_title",
            "address", "city", "value", "priority", "tags"
        )

        // All defaults: version 1, single layout, no pages, logic or mapping, so isEmpty is true.
        val EMPTY = FormSchema()
    }
}
