package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.doubleOrNull

/**
 * Lenient coercion helpers over [JsonElement]. Form values are read and written as free-form
 * JSON trees, so these helpers coerce between strings, numbers, booleans and lists.
 */
object FormJson {

    /**
     * Lenient decoding skips unknown keys and replaces invalid values with defaults, so malformed
     * form data decodes without failing.
     */
    val codec: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    fun objectOrEmpty(element: JsonElement?): JsonObject = element as? JsonObject ?: JsonObject(emptyMap())
    fun objectOrNull(element: JsonElement?): JsonObject? = element as? JsonObject
    fun arrayOrEmpty(element: JsonElement?): JsonArray = element as? JsonArray ?: JsonArray(emptyList())

    /**
     * Lenient string coercion: null/JsonNull -> null, primitives -> content (blank strings -> "",
     * other blank primitives -> null), arrays -> joined, objects -> null.
     */
    fun string(element: JsonElement?): String? = when (element) {
        null, JsonNull -> null
        is JsonPrimitive -> element.content.ifBlank { if (element.isString) "" else null }
        is JsonArray -> element.joinToString(", ") { string(it).orEmpty() }.ifBlank { null }
        is JsonObject -> null
    }

    /**
     * Commas are stripped as thousands separators: "1,234.5" gives 1234.5, and "1,5" gives 15.0.
     */
    fun double(element: JsonElement?): Double? = when (element) {
        null, JsonNull -> null
        is JsonPrimitive -> element.doubleOrNull ?: element.content.trim().replace(",", "").toDoubleOrNull()
        else -> null
    }

    /**
     * Truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2. Values beyond the Int range
     * clamp to its limits.
     */
    fun int(element: JsonElement?): Int? = double(element)?.toInt()

    /**
     * Unrecognised non-numeric text counts as true, so "yes" gives true, while "0.0" gives false.
     */
    fun boolean(element: JsonElement?): Boolean? = when (element) {
        null, JsonNull -> null
        is JsonPrimitive -> element.booleanOrNull
            ?: when (element.content.trim().lowercase()) {
                "false", "", "0", "null", "no", "off" -> false
                else -> element.doubleOrNull != 0.0
            }
        is JsonArray -> element.isNotEmpty()
        is JsonObject -> element.isNotEmpty()
    }

    /** A value's members: arrays and objects explode to their items' strings, scalars to a single entry. */
    fun stringList(element: JsonElement?): List<String> = when (element) {
        null, JsonNull -> emptyList()
        is JsonArray -> element.mapNotNull { string(it) }
        is JsonPrimitive -> listOfNotNull(string(element))
        is JsonObject -> element.values.mapNotNull { string(it) }
    }

    fun of(value: String?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
    fun ofNumber(value: Double?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
    fun ofInt(value: Int?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
    fun ofBool(value: Boolean?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
    fun ofList(values: List<String>): JsonElement = buildJsonArray { values.forEach { add(JsonPrimitive(it)) } }

    /** Whether a field value should be treated as "not answered". */
    fun isEmpty(element: JsonElement?): Boolean = when (element) {
        // Boolean primitives are never empty, so an explicit false counts as answered. An object
        // counts as empty when all of its values are empty, checked recursively.
        null, JsonNull -> true
        is JsonPrimitive -> (element.booleanOrNull == null) && element.content.isBlank()
        is JsonArray -> element.isEmpty()
        is JsonObject -> element.isEmpty() || element.values.all { isEmpty(it) }
    }

    fun isNotEmpty(element: JsonElement?): Boolean = !isEmpty(element)

    /**
     * Loose equality: if either side is a boolean, both are compared as booleans; if either side
     * is an array, both are compared as sorted string lists; otherwise numerically when both are
     * numeric, else as trimmed, case-insensitive strings.
     */
    fun looseEquals(left: JsonElement?, right: JsonElement?): Boolean {
        val aBool = (left as? JsonPrimitive)?.booleanOrNull
        val bBool = (right as? JsonPrimitive)?.booleanOrNull
        return when {
            // The boolean check comes before the array and numeric checks, so "yes" equals true. A
            // side with no boolean form counts as false.
            aBool != null || bBool != null -> (boolean(left) ?: false) == (boolean(right) ?: false)
            // Arrays compare as strings, not numbers: ["1"] does not equal "1.0".
            left is JsonArray || right is JsonArray -> stringList(left).sorted() == stringList(right).sorted()
            else -> {
                val aD = double(left)
                val bD = double(right)
                if (aD != null && bD != null) aD == bD
                else (string(left).orEmpty().trim()).equals(string(right).orEmpty().trim(), ignoreCase = true)
            }
        }
    }

    /** Numeric-first comparison; null when either side has no string form. */
    fun compare(left: JsonElement?, right: JsonElement?): Int? {
        // Unlike looseEquals, the string fallback is case-sensitive. "10" vs "9" compares
        // numerically as greater, while "10" vs "a" compares as strings.
        val aD = double(left)
        val bD = double(right)
        if (aD != null && bD != null) return aD.compareTo(bD)
        val aS = string(left) ?: return null
        val bS = string(right) ?: return null
        return aS.compareTo(bS)
    }

    /** Human-readable form of a value; object entries without an answer are skipped. */
    fun display(element: JsonElement?): String = when (element) {
        null, JsonNull -> ""
        is JsonPrimitive -> element.content
        is JsonArray -> element.joinToString(", ") { display(it) }
        is JsonObject -> element.entries.filter { (_, v) -> isNotEmpty(v) }.joinToString(", ") { (_, v) -> display(v) }
    }

    fun get(element: JsonElement?, key: String): JsonElement? = (element as? JsonObject)?.get(key)

    fun entries(element: JsonElement?): Map<String, JsonElement> = (element as? JsonObject)?.toMap() ?: emptyMap()
}
