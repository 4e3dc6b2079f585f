package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * Builds a duplicate probe from a submission's values.
 *
 * When the schema opts in (`settings.duplicateCheck`), the configured fields are collected
 * as normalised key→value pairs.
 */
object FormDuplicateCheck {

    /**
     * Returns a key→value probe of the duplicate‑enabled fields with non‑blank submitted
     * values, or an empty map when the feature is off, the schema has none configured, or
     * nothing was entered (a blank field never triggers the check).
     */
    fun probe(
        schema: FormSchema,
        values: Map<String, JsonElement>,
    ): Map<String, String> {
        val policy = schema.settings.duplicateCheck
        if (!policy.isEnabled) return emptyMap()
        return policy.fields.mapNotNull { key ->
            val payloadKey = schema.mapping[key] ?: key
            // Trimming and lowercasing make " ABC " and "abc" probe as the same value.
            val normalised = FormJson.string(values[payloadKey])?.trim()?.lowercase()
            if (normalised.isNullOrBlank()) null else key to normalised
        }.toMap()
    }
}
