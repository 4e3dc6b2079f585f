package ke.co.twinfusion.leadpulse.data.remote.dto

/** Lenient, nullable serializer for the envelope's paging [PageMeta]. */
object LenientPageMeta : LenientNullableObjectSerializer<PageMeta>(PageMeta.serializer())
