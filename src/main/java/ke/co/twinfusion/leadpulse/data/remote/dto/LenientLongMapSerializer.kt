package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.builtins.serializer

/** A lenient map of whole numbers, such as quotas; an unreadable value is dropped. */
object LenientLongMapSerializer : LenientMapSerializerBase<Long>(Long.serializer(), { element ->
    runCatching { flexibleLongOrNull(element, "quota") }.getOrNull()
})
