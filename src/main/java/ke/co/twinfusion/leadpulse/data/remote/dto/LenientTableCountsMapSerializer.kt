package ke.co.twinfusion.leadpulse.data.remote.dto

/** **Class-level** defence: a lenient `{table -> counts}` map of [TableCounts] rows. */
object LenientTableCountsMapSerializer : LenientMapSerializerBase<TableCounts>(TableCounts.serializer())
