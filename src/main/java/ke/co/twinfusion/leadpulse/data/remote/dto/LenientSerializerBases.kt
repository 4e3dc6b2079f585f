package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * **Class-level** defence: an object block decoded as a whole, or, when one field of it can't be
 * read, without that field (it takes its default). Non-JSON formats use the plain serializer.
 */
abstract class LenientObjectSerializer<T>(private val delegate: KSerializer<T>) : KSerializer<T> {
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: T) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): T {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        return decodeLeniently(jd.json, delegate, coerceToJsonObject(jd.decodeJsonElement(), descriptor.serialName))
    }
}

/** Like [LenientObjectSerializer], but null, a non-object or an unreadable block reads as null. */
abstract class LenientNullableObjectSerializer<T : Any>(private val delegate: KSerializer<T>) : KSerializer<T?> {
    override val descriptor = delegate.nullable.descriptor

    override fun serialize(encoder: Encoder, value: T?) = delegate.nullable.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): T? {
        val jd = decoder as? JsonDecoder ?: return delegate.nullable.deserialize(decoder)
        val element = jd.decodeJsonElement()
        if (element is JsonNull) return null
        if (element !is JsonObject) {
            WireLog.warn("${descriptor.serialName}: expected an object but the server sent ${element::class.simpleName} — ignored.")
            return null
        }
        return runCatching { decodeLeniently(jd.json, delegate, element) }
            .onFailure { WireLog.warn("${descriptor.serialName}: unreadable (${it.message}) — ignored.") }
            .getOrNull()
    }
}

/**
 * **Shape-level** defence: a list whose unreadable rows are dropped one by one and tallied in
 * [WireDrops] under the row type's name, instead of failing the whole list.
 */
abstract class LenientListSerializerBase<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val delegate = ListSerializer(element)
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        val path = element.descriptor.serialName.substringAfterLast('.')
        val rows = coerceToJsonArray(jd.decodeJsonElement(), path)
        return rows.mapNotNull { row ->
            runCatching { jd.json.decodeFromJsonElement(element, row) }.getOrElse {
                WireLog.warn("$path: dropped an unreadable row (${it.message}). ${WireLog.excerpt(row.toString())}")
                WireDrops.note(path)
                null
            }
        }
    }
}

/**
 * **Class-level** defence for a keyed map: each value is read through [coerce] when given, else
 * through [valueSerializer]; a value that reads as nothing is dropped.
 */
abstract class LenientMapSerializerBase<V : Any>(
    private val valueSerializer: KSerializer<V>,
    private val coerce: ((JsonElement) -> V?)? = null,
) : KSerializer<Map<String, V>> {
    private val delegate = MapSerializer(String.serializer(), valueSerializer)
    override val descriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: Map<String, V>) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<String, V> {
        val jd = decoder as? JsonDecoder ?: return delegate.deserialize(decoder)
        val what = valueSerializer.descriptor.serialName.substringAfterLast('.')
        val entries = coerceToJsonObject(jd.decodeJsonElement(), "map of $what")
        return entries.mapNotNull { (key, value) ->
            val read = coerce?.invoke(value) ?: runCatching { jd.json.decodeFromJsonElement(valueSerializer, value) }.getOrNull()
            if (read == null) WireLog.warn("map of $what: dropped \"$key\". ${WireLog.excerpt(value.toString())}")
            read?.let { key to it }
        }.toMap()
    }
}

/** Decodes [block]; when that fails, retries without the first field whose absence lets it decode. */
private fun <T> decodeLeniently(json: Json, serializer: KSerializer<T>, block: JsonObject): T =
    try {
        json.decodeFromJsonElement(serializer, block)
    } catch (failure: IllegalArgumentException) {
        block.keys.firstNotNullOfOrNull { key ->
            runCatching { json.decodeFromJsonElement(serializer, JsonObject(block - key)) }.getOrNull()
                ?.also { WireLog.warn("${serializer.descriptor.serialName}: field \"$key\" unreadable — using its default.") }
        } ?: throw failure
    }
