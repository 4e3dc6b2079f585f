package ke.co.twinfusion.leadpulse.data.local

import androidx.room.TypeConverter
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Type converters used across the Room entities.
 *
 * Structured fields are stored as JSON text; unparseable values read back as
 * null or an empty list.
 */
class Converters {

    // --- JsonObject <-> TEXT ---
    @TypeConverter
    fun jsonObjectToString(value: JsonObject?): String? =
        value?.let { json.encodeToString(JsonObject.serializer(), it) }

    @TypeConverter
    fun stringToJsonObject(value: String?): JsonObject? {
        if (value.isNullOrBlank()) return null
        // Malformed JSON reads back as null instead of throwing out of the Room query that loads
        // the row.
        return runCatching { json.decodeFromString(JsonObject.serializer(), value) }.getOrNull()
    }

    // --- List<String> <-> TEXT (JSON array) ---
    @TypeConverter
    fun stringListToString(value: List<String>?): String? =
        value?.let { json.encodeToString(ListSerializer(String.serializer()), it) }

    @TypeConverter
    fun stringToStringList(value: String?): List<String> {
        // Never returns null: a NULL column, blank text and malformed JSON all read back as an
        // empty list, so a null list written here returns empty.
        if (value.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), value) }.getOrDefault(emptyList())
    }

    // --- List<Long> <-> TEXT (JSON array) ---
    @TypeConverter
    fun longListToString(value: List<Long>?): String? =
        value?.let { json.encodeToString(ListSerializer(Long.serializer()), it) }

    @TypeConverter
    fun stringToLongList(value: String?): List<Long> {
        if (value.isNullOrBlank()) return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(Long.serializer()), value) }.getOrDefault(emptyList())
    }

    // --- GeoPoint <-> TEXT (JSON) ---
    @TypeConverter
    fun geoToString(value: GeoPoint?): String? =
        value?.let { json.encodeToString(GeoPoint.serializer(), it) }

    @TypeConverter
    fun stringToGeo(value: String?): GeoPoint? {
        if (value.isNullOrBlank()) return null
        return runCatching { json.decodeFromString(GeoPoint.serializer(), value) }.getOrNull()
    }

    // --- Instant <-> epoch millis (INTEGER) ---
    @TypeConverter
    fun instantToEpochMillis(instant: Instant?): Long? = instant?.toEpochMilli()

    /**
     * Stored at millisecond precision, so any nanoseconds on an Instant are dropped on write.
     */
    @TypeConverter
    fun epochMillisToInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    companion object {
        /**
         * Shared by every converter: unknown keys are ignored when decoding, null fields are
         * omitted when encoding, and lenient parsing accepts non-strict JSON.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
            isLenient = true
        }

        /** Parse an ISO-8601 timestamp tolerantly into epoch millis, or null. */
        fun isoToEpochMillis(value: String?): Long? {
            if (value == null || value.isBlank()) return null
            // Normalize a space separator between date and time to 'T'.
            val normalized = value.trim().replace(' ', 'T')
            // Tried in order: the raw text, then trimmed with a space turned into 'T', then with
            // "Z" appended for UTC, and finally as an offset date-time from the raw text.
            return runCatching { Instant.parse(value).toEpochMilli() }
                .recoverCatching { Instant.parse(normalized).toEpochMilli() }
                .recoverCatching { Instant.parse("${normalized}Z").toEpochMilli() }
                .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
                .getOrNull()
        }

        /** Format epoch millis back to an ISO-8601 string (UTC). */
        fun epochMillisToIso(value: Long?): String? =
            value?.let { DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it)) }

        fun nowIso(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
        fun epochSecondsNow(): Long = Instant.now().epochSecond
    }
}
