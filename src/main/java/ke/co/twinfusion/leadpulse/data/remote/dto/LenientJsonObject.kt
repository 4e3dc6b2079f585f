package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Decodes any JSON value as an object via [coerceToJsonObject]; non-JSON decoders
 * fall back to the plain JsonObject serializer.
 */
object LenientJsonObject : KSerializer<JsonObject> {
    private val delegate = JsonObject.serializer()
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: JsonObject) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): JsonObject {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        // The value is read whole before coercion, so a non-object value goes to
        // coerceToJsonObject rather than to the plain JsonObject decoder.
        return coerceToJsonObject(jd.decodeJsonElement(), "json object")
    }
}
