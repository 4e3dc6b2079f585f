package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.builtins.serializer

/**
 * **Shape**-level defence: a lenient LIST of plain strings.
 */
object LenientStringListSerializer : LenientListSerializerBase<String>(String.serializer())
