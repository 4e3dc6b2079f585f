package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * **Class-level** defence: a lenient map of strings. A scalar value is kept as its content; null or
 * a structured value (object or array) maps to null.
 */
object LenientStringMapSerializer : LenientMapSerializerBase<String>(String.serializer(), { element ->
    ((element as? JsonPrimitive)?.takeIf { it !is JsonNull })?.content
})
