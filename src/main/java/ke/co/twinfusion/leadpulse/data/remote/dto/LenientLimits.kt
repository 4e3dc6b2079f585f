package ke.co.twinfusion.leadpulse.data.remote.dto

/** Lenient serializer for [MetaLimitsDto]. */
object LenientLimits : LenientObjectSerializer<MetaLimitsDto>(MetaLimitsDto.serializer())
