package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.builtins.serializer

/** A lenient map of toggles: each value through [flexibleBooleanOrNull]. */
object LenientMapSerializer : LenientMapSerializerBase<Boolean>(Boolean.serializer(), ::flexibleBooleanOrNull)
