package ke.co.twinfusion.leadpulse.data.remote.dto

/** Class-level: lenient reading of one row's `{table → count}` map into [TableCounts]. */
object LenientTableCounts : LenientObjectSerializer<TableCounts>(TableCounts.serializer())
