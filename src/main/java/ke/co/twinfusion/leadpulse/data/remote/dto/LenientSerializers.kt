package ke.co.twinfusion.leadpulse.data.remote.dto

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Shared, null-tolerant slice-extraction helpers for [LenientObjectSerializer].
 *
 * They coerce an already-parsed [JsonElement] to the requested slot and return null / the default
 * when it is missing or mistyped, instead of aborting a whole envelope or array.
 */

/** Coerces [element] to a [JsonObject]; null or a wrong-typed value yields an empty object (slice
 * defaults). Anything other than null or an empty array is dropped WITH a warning. */
internal fun coerceToJsonObject(element: JsonElement, what: String): JsonObject =
    when (element) {
        is JsonObject -> element
        is JsonNull -> JsonObject(emptyMap())
        // An empty array is accepted as an empty object without a warning.
        is JsonArray -> if (element.isEmpty()) {
            JsonObject(emptyMap())
        } else {
            // A non-empty array in an object slot is real data being dropped, so it is logged.
            WireLog.warn("$what: expected an object but the server sent a non-empty array " +
                "(${element.size} entries) — using defaults. ${WireLog.excerpt(element.toString())}")
            JsonObject(emptyMap())
        }
        else -> {
            WireLog.warn("$what: expected an object but the server sent ${element::class.simpleName} — using defaults. ${WireLog.excerpt(element.toString())}")
            JsonObject(emptyMap())
        }
    }

/** Coerces [element] to a [JsonArray]. Null yields an empty list; a JSON object yields its values
 * (logged when it is not empty); any other shape is logged and yields an empty list. */
internal fun coerceToJsonArray(element: JsonElement, what: String): JsonArray = when (element) {
    is JsonArray -> element
    is JsonNull -> JsonArray(emptyList())
    is JsonObject -> {
        if (element.isNotEmpty()) {
            WireLog.warn("$what: expected an array but the server sent a keyed object — using its values.")
        }
        // The keys are discarded, and the values keep the object's entry order.
        JsonArray(element.values.toList())
    }
    else -> {
        WireLog.warn("$what: expected an array but the server sent ${element::class.simpleName} — using an empty list.")
        JsonArray(emptyList())
    }
}

/**
 * Reads a flexible boolean. Accepts `true`/`false` plus the spellings `1`/`0`/`yes`/`no`/`on`/`off`/
 * `y`/`n`/`t`/`f` (case-insensitive, whitespace trimmed). Unknown input returns `null` (never a
 * guessed truth); callers needing a value supply the default. Never throws.
 */
internal fun flexibleBooleanOrNull(element: JsonElement): Boolean? {
    if (element is JsonNull) return null
    // An object or array yields null without a warning, unlike the decimal reader, which throws.
    val p = element as? JsonPrimitive ?: return null
    p.booleanOrNull?.let { return it }
    return when (p.content.trim().lowercase()) {
        "true", "1", "yes", "on", "y", "t" -> true
        "false", "0", "no", "off", "n", "f" -> false
        // Any other numeric spelling still means something definite: zero is false, non-zero is true.
        else -> p.content.trim().toDoubleOrNull()?.let { it != 0.0 }
    }
}

/**
 * Reads a flexible decimal: a JSON number or a quoted number is accepted; a blank string is null;
 * a boolean reads as 1.0/0.0; unparseable text or a non-primitive throws so the envelope is named
 * instead of silently reading as a default.
 */
internal fun flexibleDoubleOrNull(element: JsonElement, what: String): Double? {
    if (element is JsonNull) return null
    val p = element as? JsonPrimitive
        ?: throw SerializationException("$what: expected a number but got ${element::class.simpleName}")
    p.doubleOrNull?.let { return it }
    val text = p.content.trim()
    if (text.isEmpty()) return null
    // A boolean reads as 1.0 for true and 0.0 for false.
    if (p.booleanOrNull != null) return if (p.booleanOrNull == true) 1.0 else 0.0
    return text.toDoubleOrNull()
        ?: throw SerializationException("$what: \"${WireLog.excerpt(text, 40)}\" is not a number")
}

/** Flexible integer read; a fractional quoted value is truncated toward zero (never rounded up). */
internal fun flexibleLongOrNull(element: JsonElement, what: String): Long? {
    if (element is JsonNull) return null
    (element as? JsonPrimitive)?.longOrNull?.let { return it }
    // Truncation goes toward zero, so "3.9" reads as 3 and "-3.9" reads as -3.
    return flexibleDoubleOrNull(element, what)?.toLong()
}

/**
 * Reads an epoch timestamp as unix SECONDS, whatever shape the server sent: a JSON number, a quoted
 * number, an ISO-8601/SQL string, or a blank/absent value.
 *
 * A numeric value past 100 billion reads as milliseconds. 1e11 seconds is the year 5138 and 1e11 ms
 * is 1973, so the crossover is far outside any real sync time.
 *
 * Null means "no usable timestamp". A present-but-unparseable value is logged, never thrown.
 */
internal fun epochSecondsOrNull(element: JsonElement, what: String): Long? {
    if (element is JsonNull) return null
    val p = element as? JsonPrimitive ?: run {
        WireLog.warn("$what: expected a timestamp but got ${element::class.simpleName} — ignored.")
        return null
    }
    val text = p.content.trim()
    // A literal "null" string counts as absent rather than as an unparseable value, so it is not
    // logged.
    if (text.isEmpty() || text == "null") return null
    text.toLongOrNull()?.let { return scaleEpoch(it) }
    // A fractional value is truncated to whole units before scaling, so 1700000000.9 reads as
    // 1700000000.
    text.toDoubleOrNull()?.let { return scaleEpoch(it.toLong()) }
    isoToEpochSecondsOrNull(text)?.let { return it }
    WireLog.warn("$what: \"${WireLog.excerpt(text, 40)}\" is neither a number nor a timestamp — ignored.")
    return null
}

/**
 * Values above 1e11 are taken as milliseconds, e.g. 1_700_000_000_000 becomes 1_700_000_000, while
 * 1_700_000_000 is returned unchanged.
 */
private fun scaleEpoch(value: Long): Long = if (value > 100_000_000_000L) value / 1_000L else value

private fun isoToEpochSecondsOrNull(text: String): Long? {
    // Try the text as given, with a space separator replaced by 'T', and additionally with a 'Z'
    // suffix; each candidate goes through both java.time parsers.
    val candidates = listOf(text, text.replace(' ', 'T'), text.replace(' ', 'T') + "Z")
    for (candidate in candidates) {
        // The return inside runCatching leaves the whole function on the first successful parse. A
        // parse failure is swallowed, and the next parser or candidate is tried.
        runCatching { return Instant.parse(candidate).epochSecond }
        runCatching { return OffsetDateTime.parse(candidate).toEpochSecond() }
    }
    return null
}
