package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Renders a possibly-non-string sync JSON value as display text: `null` for
 * absent/JSON-null, the primitive's content for a JSON primitive, and the
 * compact JSON text otherwise.
 */
internal fun kotlinx.serialization.json.JsonElement?.toDisplayText(): String? = when (this) {
    // JsonNull is itself a JsonPrimitive, so it must match first or it would render as the text
    // "null".
    null, JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}
