package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * **Field-level** defence: a scalar read through the flexible helpers in LenientSerializers.kt, so
 * a number may come quoted and a boolean as `1`/`"yes"`. A value that reads as nothing usable
 * throws, which the class- or list-level serializer around it turns into a dropped row or field.
 * Other formats than JSON read the plain value.
 */
abstract class FlexSerializer<T : Any>(name: String, kind: PrimitiveKind) : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor("ke.co.twinfusion.leadpulse.$name", kind)

    protected abstract fun read(element: JsonElement): T?
    protected abstract fun plain(decoder: Decoder): T

    override fun deserialize(decoder: Decoder): T {
        val jd = decoder as? JsonDecoder ?: return plain(decoder)
        return read(jd.decodeJsonElement())
            ?: throw SerializationException("${descriptor.serialName}: no usable value")
    }
}

/** A flexible boolean; unknown spellings read as false. */
object FlexBool : FlexSerializer<Boolean>("FlexBool", PrimitiveKind.BOOLEAN) {
    override fun read(element: JsonElement) = flexibleBooleanOrNull(element) ?: false
    override fun plain(decoder: Decoder) = decoder.decodeBoolean()
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}

object FlexInt : FlexSerializer<Int>("FlexInt", PrimitiveKind.INT) {
    override fun read(element: JsonElement) = flexibleLongOrNull(element, "int")?.toInt()
    override fun plain(decoder: Decoder) = decoder.decodeInt()
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}

object FlexLong : FlexSerializer<Long>("FlexLong", PrimitiveKind.LONG) {
    override fun read(element: JsonElement) = flexibleLongOrNull(element, "long")
    override fun plain(decoder: Decoder) = decoder.decodeLong()
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
}

object FlexDouble : FlexSerializer<Double>("FlexDouble", PrimitiveKind.DOUBLE) {
    override fun read(element: JsonElement) = flexibleDoubleOrNull(element, "double")
    override fun plain(decoder: Decoder) = decoder.decodeDouble()
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}

/** A string; a number or boolean reads as its text. */
object FlexString : FlexSerializer<String>("FlexString", PrimitiveKind.STRING) {
    override fun read(element: JsonElement) = (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    override fun plain(decoder: Decoder) = decoder.decodeString()
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}

/** A nullable long that never fails its row: anything unreadable is null. */
object FlexOptionalLong : KSerializer<Long?> {
    private val delegate = FlexLong.nullable
    override val descriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: Long?) = delegate.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Long? = runCatching { delegate.deserialize(decoder) }.getOrNull()
}

/** Unix seconds from a number, a quoted number, milliseconds or an ISO-8601 text; see [epochSecondsOrNull]. */
object FlexEpochSeconds : KSerializer<Long?> {
    private val delegate = FlexLong.nullable
    override val descriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: Long?) = delegate.serialize(encoder, value)
    override fun deserialize(decoder: Decoder): Long? {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        return epochSecondsOrNull(jd.decodeJsonElement(), "timestamp")
    }
}
