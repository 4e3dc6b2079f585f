/*
 * Checks a form submission field by field, then against form-wide GPS and consent gates, and
 * returns per-field errors keyed by field key plus a list of global messages. validate walks the
 * schema fields in order. It reports a required message for empty required fields and otherwise
 * hands non-empty values to fieldError. fieldError returns the first rule that fails, and it
 * recurses into repeater rows with the same rules for each child. mimeAccepted is used by the file
 * checks and is also public.
 */
package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Validates a form's values against a [FormSchema], honouring whatever the
 * logic engine says is visible and required right now.
 *
 * A field that the engine hides is not validated, unless its type is "hidden".
 */
object FormValidator {

    private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s.]+\\.[^@\\s]{2,}$")
    /**
     * The scheme is optional, so "example.com" passes; only the first character is restricted, and
     * no whitespace is allowed anywhere.
     */
    private val URL_REGEX = Regex("^(https?://)?[^\\s/$.?#][^\\s]*$", RegexOption.IGNORE_CASE)
    /**
     * Checks only characters and a total length of 7–24; the digit count is checked separately in
     * the phone case.
     */
    private val PHONE_REGEX = Regex("^[+()\\-\\s\\d]{7,24}$")
    /**
     * Shape only, with no calendar check: "2024-13-45" passes.
     */
    private val DATE_REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    /**
     * HH:MM or HH:MM:SS by shape only; "99:99" passes.
     */
    private val TIME_REGEX = Regex("^\\d{2}:\\d{2}(:\\d{2})?$")

    /**
     * @param media id -> MediaItem, so file-size / mime checks can resolve the
     * referenced attachments. Optional — when omitted, those checks are skipped.
     */
    fun validate(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome,
        geo: GeoPoint? = null,
        consentGiven: Boolean = false,
        media: Map<String, MediaItem> = emptyMap(),
    ): FormValidationResult {
        // Keeps errors in schema field order, with at most one message per field.
        val errors = LinkedHashMap<String, String>()
        val global = ArrayList<String>()

        for (field in schema.fields) {
            if (field.isDecorative) continue
            // Fields of type "hidden" are still validated even when the logic engine hides them.
            if (!outcome.isFieldVisible(field) && field.type != "hidden") continue

            val value = values[field.key]
            // Required-ness comes from the logic outcome, so rules can turn it on or off per
            // submission.
            val required = outcome.isFieldRequired(field)

            if (required && FormJson.isEmpty(value)) {
                errors[field.key] = requiredMessage(field)
                continue
            }
            // An empty optional value skips every other rule.
            if (FormJson.isEmpty(value)) continue

            fieldError(field, value, media)?.let { errors[field.key] = it }
        }

        // GPS gate.
        val gps = schema.settings.gps
        if (gps.require) {
            when {
                geo == null -> global += "A GPS fix is required before this form can be saved."
                !geo.meetsAccuracy(gps.minAccuracyM) -> {
                    // A missing threshold is shown as 0, and toInt truncates, so 12.7 m is shown
                    // as 12.
                    val need = gps.minAccuracyM?.toInt() ?: 0
                    val got = geo.accuracy?.toInt()
                    global += "GPS accuracy is ${got ?: "unknown"} m; this form needs $need m or better."
                }
            }
        }

        val consent = schema.settings.consent
        // Only a consent that is both enabled and required blocks saving; blank consent text falls
        // back to a generic message.
        if (consent.enabled && consent.required && !consentGiven) {
            global += consent.text.ifBlank { "Consent is required." }
        }

        return FormValidationResult(errors, global)
    }

    private fun requiredMessage(field: FormField): String = when (field.type) {
        "checkbox", "multi_select" -> "Choose at least one option."
        "radio", "dropdown", "lookup" -> "Choose an option."
        "yes_no" -> "Answer yes or no."
        "photo" -> "Add at least one photo."
        "audio" -> "Record a voice note."
        "file" -> "Attach at least one file."
        "signature" -> "A signature is required."
        "geolocation" -> "Capture the location or type the area."
        else -> "${field.label.ifBlank { "This field" }} is required."
    }

    private fun fieldError(field: FormField, value: JsonElement?, media: Map<String, MediaItem>): String? {
        val rule = field.validation

        // Length / range, applied per what the value is.
        if (field.holdsList) {
            // Counts array elements directly; other values are counted through
            // FormJson.stringList.
            val n = (value as? JsonArray)?.size ?: FormJson.stringList(value).size
            // For list fields, min/max limit the number of items, while text fields use them as
            // character lengths and numeric fields skip them.
            rule.min?.let { if (n < it) return "Choose at least $it." }
            rule.max?.let { if (n > it) return "Choose no more than $it." }
        } else if (!field.isNumeric) {
            val text = FormJson.string(value).orEmpty()
            // A non-empty value that yields no string text skips the length checks.
            if (text.isNotEmpty()) {
                rule.min?.let { if (text.length < it) return "Use at least $it characters." }
                rule.max?.let { if (text.length > it) return "Use no more than $it characters." }
            }
        }

        // minValue/maxValue also apply to non-numeric fields, but only when the value parses as a
        // number.
        if (field.isNumeric || rule.minValue != null || rule.maxValue != null) {
            val n = FormJson.double(value)
            if (field.isNumeric && n == null) return "Enter a number."
            if (n != null) {
                rule.minValue?.let { if (n < it) return "Must be ${it} or more." }
                rule.maxValue?.let { if (n > it) return "Must be ${it} or less." }
            }
        }

        rule.pattern?.let { pattern ->
            val text = FormJson.string(value).orEmpty()
            // An invalid pattern is silently ignored. containsMatchIn is unanchored, so the
            // pattern "\d" accepts "abc1".
            val regex = runCatching { Regex(pattern) }.getOrNull()
            if (regex != null && text.isNotEmpty() && !regex.containsMatchIn(text)) {
                return "Does not match the expected format."
            }
        }

        // Type checks run only after the generic length, number and pattern rules have passed.
        when (field.type) {
            "email" -> {
                val text = FormJson.string(value).orEmpty().trim()
                if (!EMAIL_REGEX.matches(text)) return "Enter a valid e-mail address."
            }
            "url" -> {
                val text = FormJson.string(value).orEmpty().trim()
                if (!URL_REGEX.matches(text)) return "Enter a valid web address."
            }
            "phone" -> {
                val text = FormJson.string(value).orEmpty().trim()
                // Rejects values such as "(+) - - -", which fit the character set but contain no
                // digits.
                if (!PHONE_REGEX.matches(text) || text.count { it.isDigit() } < 7) return "Enter a valid phone number."
            }
            "date" -> {
                if (!DATE_REGEX.matches(FormJson.string(value).orEmpty())) return "Choose a date."
            }
            "time" -> {
                if (!TIME_REGEX.matches(FormJson.string(value).orEmpty())) return "Choose a time."
            }
            "rating" -> {
                val max = field.propInt("max", 5)
                // Truncates before the range check, so 3.9 counts as 3; with the default max of 5,
                // a 0 or a 6 fails.
                val n = FormJson.double(value)?.toInt() ?: return "Choose a rating."
                if (n !in 1..max) return "Choose a rating between 1 and $max."
            }
            "multi_select", "checkbox" -> {
                // Option membership is enforced only for static options, not when the options come
                // from an optionsSource.
                if (field.options.isNotEmpty() && field.optionsSource == null) {
                    val allowed = field.options.map { it.value }.toSet()
                    FormJson.stringList(value).forEach { v ->
                        if (v !in allowed) return "Choose from the listed options."
                    }
                }
            }
            "dropdown", "radio", "lookup" -> {
                if (field.options.isNotEmpty() && field.optionsSource == null) {
                    val v = FormJson.string(value).orEmpty()
                    if (field.options.none { it.value == v }) return "Choose one of the listed options."
                }
            }
            "repeater" -> {
                // A repeater value that is not an array passes. maxFiles is reused as the row
                // limit.
                val rows = (value as? JsonArray) ?: return null
                rule.maxFiles?.let { if (rows.size > it) return "No more than $it entries." }
                rows.forEachIndexed { rowIdx, row ->
                    field.children.forEach { child ->
                        val cv = FormJson.get(row, child.key)
                        // Child checks use child.required directly, not the logic outcome, and
                        // child visibility is not considered.
                        if (child.required && FormJson.isEmpty(cv)) {
                            return "Row ${rowIdx + 1}: ${child.label.ifBlank { child.key }} is required."
                        }
                        if (FormJson.isNotEmpty(cv)) {
                            // Recursion stacks prefixes, so a nested repeater yields "Row 1: Row
                            // 2: …".
                            fieldError(child, cv, media)?.let { return "Row ${rowIdx + 1}: $it" }
                        }
                    }
                }
            }
            "geolocation" -> {
                val lat = FormJson.double(FormJson.get(value, "lat"))
                val lng = FormJson.double(FormJson.get(value, "lng"))
                val addr = FormJson.string(FormJson.get(value, "address"))
                // Any one of lat, lng or address is enough to pass.
                if (lat == null && lng == null && addr.isNullOrBlank()) {
                    return "Capture the location or type the area."
                }
                if (lat != null && (lat < -90.0 || lat > 90.0)) return "Latitude is out of range."
                if (lng != null && (lng < -180.0 || lng > 180.0)) return "Longitude is out of range."
            }
            "photo", "file" -> {
                val ids = FormJson.stringList(value)
                rule.maxFiles?.let { if (ids.size > it) return "No more than $it files." }
                // Resolve the stored MediaItems for size/mime checks where the caller
                // supplied them; ids with no resolved item are skipped.
                val items = ids.mapNotNull { media[it] }
                // Compares against maxSizeBytes, but the message shows maxSizeMb; ids with no
                // resolved MediaItem are never size-checked.
                rule.maxSizeBytes?.let { cap ->
                    items.forEach { item ->
                        if (item.size > cap) return "Each file must be under ${rule.maxSizeMb} MB."
                    }
                }
                if (rule.accept.isNotEmpty()) {
                    // Reports only the first resolved file whose MIME type is not accepted.
                    items.firstOrNull { !mimeAccepted(it.mime, rule.accept) }?.let { bad ->
                        return "${bad.mime} is not an accepted file type."
                    }
                }
            }
            "audio", "signature" -> {
                val id = FormJson.string(value)
                // If no MediaItem is found for the id, the size check is skipped.
                val item = media[id.orEmpty()]
                if (item != null) {
                    rule.maxSizeBytes?.let { cap ->
                        if (item.size > cap) return "The file is over ${rule.maxSizeMb} MB."
                    }
                }
            }
        }
        return null
    }

    /**
     * True when [mime] is permitted by the [accept] list. Entries are matched as
     * exact MIME types, wildcard types (`image/*`), the catch-all (`*` / `*/*`),
     * or dotted extensions (`.jpg`). An empty [accept] permits everything.
     */
    fun mimeAccepted(mime: String, accept: List<String>): Boolean {
        if (accept.isEmpty()) return true
        return accept.any { rule ->
            val r = rule.trim().lowercase()
            val m = mime.trim().lowercase()
            when {
                r == "*" || r == "*/*" -> true
                r.endsWith("/*") -> m.startsWith(r.removeSuffix("*")) // image/* -> image/
                // Matches the extension against the end of the MIME type, not a file name: ".jpg"
                // accepts "image/jpg" but not "image/jpeg".
                r.startsWith(".") -> m.endsWith(r.removePrefix(".")) // .jpg -> jpg
                else -> m == r // exact type
            }
        }
    }
}
