package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.KSerializer

/** A list serializer built on [LenientListSerializerBase]. */
class LenientListSerializer<T>(element: KSerializer<T>) : LenientListSerializerBase<T>(element)
