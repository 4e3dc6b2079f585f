/*
 * Holds the string names of form field types, collects them in ALL, and maps any incoming type to
 * one this client renders through normalise. Any name outside ALL, including null, becomes
 * SHORT_TEXT, so normalise always returns a member of ALL. Layout, hidden, calculated, lookup and
 * repeater entries sit in ALL too, so normalise keeps them as they are.
 */
package ke.co.twinfusion.leadpulse.domain.model

/**
 * Field types the form fill supports. Unknown types degrade to [SHORT_TEXT]
 * via [normalise].
 */
object FormFieldType {
    /**
     * The fallback that normalise uses. Matching is exact and case-sensitive: normalise("rating")
     * returns "rating", but normalise("Rating") and normalise("matrix") both return this value.
     */
    const val SHORT_TEXT: String = "short_text"
    const val LONG_TEXT: String = "long_text"
    const val NUMBER: String = "number"
    const val CURRENCY: String = "currency"
    const val EMAIL: String = "email"
    const val PHONE: String = "phone"
    const val URL: String = "url"
    const val DROPDOWN: String = "dropdown"
    const val MULTI_SELECT: String = "multi_select"
    const val RADIO: String = "radio"
    const val CHECKBOX: String = "checkbox"
    const val YES_NO: String = "yes_no"
    const val DATE: String = "date"
    const val TIME: String = "time"
    const val DATETIME: String = "datetime"
    const val RATING: String = "rating"
    const val SLIDER: String = "slider"
    const val GEOLOCATION: String = "geolocation"
    const val ADDRESS: String = "address"
    const val PHOTO: String = "photo"
    const val SIGNATURE: String = "signature"
    const val AUDIO: String = "audio"
    const val FILE: String = "file"

    // Layout.
    const val SECTION: String = "section"
    const val DIVIDER: String = "divider"
    const val HTML: String = "html"

    const val HIDDEN: String = "hidden"

    const val CALCULATED: String = "calculated"

    const val LOOKUP: String = "lookup"

    /**
     * Each constant must also be listed in ALL, or normalise will turn it into SHORT_TEXT.
     */
    const val REPEATER: String = "repeater"

    /** Every type this client renders. */
    val ALL: Set<String> =
        setOf(
            SHORT_TEXT,
            LONG_TEXT,
            NUMBER,
            CURRENCY,
            EMAIL,
            PHONE,
            URL,
            DROPDOWN,
            MULTI_SELECT,
            RADIO,
            CHECKBOX,
            YES_NO,
            DATE,
            TIME,
            DATETIME,
            RATING,
            SLIDER,
            GEOLOCATION,
            ADDRESS,
            PHOTO,
            SIGNATURE,
            AUDIO,
            FILE,
            SECTION,
            DIVIDER,
            HTML,
            HIDDEN,
            CALCULATED,
            LOOKUP,
            REPEATER,
        )

    /** Degrade an unrecognised type to a plain text box. */
    fun normalise(type: String?): String = if (type in ALL) type ?: SHORT_TEXT else SHORT_TEXT
}
