/*
 * Decodes Features by reading its entries as a map of booleans through LenientMapSerializer,
 * rebuilding them as a JSON object of boolean primitives, then handing that to the generated
 * Features serializer. Encoding and non-JSON decoders use the generated serializer directly.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Features
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Features: every toggle, coerced individually (see [LenientMapSerializer]). */
object LenientFeatures : KSerializer<Features> {
    private val delegate = Features.serializer()
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Features) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Features {
        // Only JSON decoders go through the coercion path.
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        val booleans = LenientMapSerializer.deserialize(jd)
        val asElement = JsonObject(booleans.mapValues { (_, v) -> JsonPrimitive(v) })
        // Decoding with jd.json keeps that Json instance's configuration for the rebuilt object.
        return jd.json.decodeFromJsonElement(delegate, asElement)
    }
}
