package ke.co.twinfusion.leadpulse.ui.components

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Presentation formatting helpers.
 *
 * No Android or Compose types are used here, so these can be exercised with
 * plain JUnit.
 */
object Fmt {

    // ---- Instants -------------------------------------------------------

    private val timeOfDay = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
    /**
     * DateTimeFormatter is immutable, so these are shared across calls; the locale is fixed when
     * Fmt is first loaded.
     */
    private val dayAndMonth = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())
    private val fullDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())
    private val fullStamp = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.getDefault())
    private val weekday = DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())

    private fun local(millis: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    /** "09:14". */
    fun time(millis: Long?): String = millis?.let { local(it).format(timeOfDay) } ?: ""

    /** "9 Jul 2025". */
    fun date(millis: Long?): String = millis?.let { local(it).format(fullDate) } ?: ""

    /** "9 Jul 2025, 09:14". */
    fun stamp(millis: Long?): String = millis?.let { local(it).format(fullStamp) } ?: ""

    /** A calendar day as a heading: "Fri 11 Jul". */
    fun dayHeader(millis: Long?): String = millis?.let { local(it).format(weekday) } ?: ""

    /**
     * "Today 09:14" / "Yesterday 09:14" / "Tomorrow 09:14" / "11 Jul 09:14" /
     * "9 Jul 2024, 09:14" — the day relative to today, then the time.
     */
    fun smartDateTime(millis: Long?): String {
        if (millis == null) return "—"
        val at = local(millis)
        // LocalDate.now() uses the same system zone as local(), so both sides are in one calendar.
        val today = LocalDate.now()
        val activityDay = at.toLocalDate()
        return when {
            activityDay == today -> "Today ${at.format(timeOfDay)}"
            activityDay == today.minusDays(1) -> "Yesterday ${at.format(timeOfDay)}"
            activityDay == today.plusDays(1) -> "Tomorrow ${at.format(timeOfDay)}"
            // Same year but more than a day away, past or future, drops the year.
            at.year == today.year -> "${at.format(dayAndMonth)} ${at.format(timeOfDay)}"
            else -> at.format(fullStamp)
        }
    }

    /**
     * Elapsed time since [millis], as "3 h ago". Swaps to "in 3 h" when the
     * timestamp lies ahead. Injected [now] keeps this testable without a clock seam.
     */
    fun relative(millis: Long?, now: Long = System.currentTimeMillis()): String {
        if (millis == null) return "—"
        // Positive delta means the timestamp is in the past.
        val delta = now - millis
        val future = delta < 0
        val span = abs(delta)
        if (span < TimeUnit.MINUTES.toMillis(1)) return if (future) "in a moment" else "just now"
        val phrase = when {
            span < TimeUnit.HOURS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toMinutes(span)} min"
            span < TimeUnit.DAYS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toHours(span)} h"
            span < TimeUnit.DAYS.toMillis(30) -> "${TimeUnit.MILLISECONDS.toDays(span)} d"
            // Months count as 30 days: 45 days → "1 mo", 364 days → "12 mo".
            span < TimeUnit.DAYS.toMillis(365) -> "${TimeUnit.MILLISECONDS.toDays(span) / 30} mo"
            else -> "${TimeUnit.MILLISECONDS.toDays(span) / 365} y"
        }
        return if (future) "in $phrase" else "$phrase ago"
    }

    /** "Due in 3 h" / "Overdue by 1 d" / "Due now". */
    fun dueLabel(dueAtMillis: Long?, now: Long = System.currentTimeMillis()): String {
        if (dueAtMillis == null) return "No due date"
        val delta = dueAtMillis - now
        val span = abs(delta)
        // A two-minute window on both sides: 90 s late still reads "Due now".
        if (span < TimeUnit.MINUTES.toMillis(2)) return "Due now"
        // Days never roll into months here: 45 days → "45 d".
        val phrase = when {
            span < TimeUnit.HOURS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toMinutes(span)} min"
            span < TimeUnit.DAYS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toHours(span)} h"
            else -> "${TimeUnit.MILLISECONDS.toDays(span)} d"
        }
        return if (delta < 0) "Overdue by $phrase" else "Due in $phrase"
    }

    // ---- Money ----------------------------------------------------------

    /**
     * Currency symbol (or code, defaulting to "KES") followed by the amount.
     * Whole amounts carry no decimals.
     */
    fun money(amount: Double?, currencyCode: String?): String {
        if (amount == null) return "—"
        val code = currencyCode?.takeIf { it.isNotBlank() } ?: "KES"
        val digits = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            // Whole amounts show no decimals, others up to two: 1500.0 → "1,500", 1500.5 →
            // "1,500.5" in an English locale.
            maximumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
        }
        // Currency.getInstance throws on an unknown code; the code itself is then shown.
        val symbol = runCatching {
            Currency.getInstance(code).symbol
        }.getOrNull() ?: code
        return "$symbol ${digits.format(amount)}"
    }

    // ---- Counts & geometry ----------------------------------------------

    /** "4k" for 4321, "2M" for 2,500,000. */
    fun compactCount(value: Int): String = when {
        // Integer division truncates: 4999 → "4k", 1_999_999 → "1M". Negatives always take the
        // first branch.
        value < 1_000 -> "$value"
        value < 1_000_000 -> "${value / 1_000}k"
        else -> "${value / 1_000_000}M"
    }

    /** "±8 m" — GPS accuracy as a plus-minus figure. */
    fun accuracy(geo: GeoPoint?): String =
        geo?.accuracy?.let { "±${it.roundToInt()} m" } ?: "No GPS fix"

    /** "-1.28721, 36.82266" — the coordinate readout shown beside a captured fix. */
    fun coordinates(geo: GeoPoint?): String =
        geo?.let { String.format(Locale.US, "%.5f, %.5f", it.lat, it.lng) } ?: "—"

    /** "420 m" / "1.8 km". */
    fun distance(meters: Double?): String = when {
        meters == null -> "—"
        // Rounding happens after the branch: 999.6 → "1000 m", not "1.0 km".
        meters < 1_000 -> "${meters.roundToInt()} m"
        else -> String.format(Locale.getDefault(), "%.1f km", meters / 1_000.0)
    }

    /** "45 min" / "1 h 10 min" / "2 h". */
    fun duration(minutes: Int?): String = when {
        // Zero or negative gives an empty string. Whole hours lose the minutes: 120 → "2 h 0 min"
        // → "2 h".
        minutes == null || minutes <= 0 -> ""
        minutes < 60 -> "$minutes min"
        else -> "${minutes / 60} h ${minutes % 60} min".removeSuffix(" 0 min")
    }

    /** "240 KB" / "1.8 MB". */
    fun bytes(size: Long): String = when {
        size < 1_024 -> "$size B"
        // Integer division: 1_048_575 bytes → "1023 KB".
        size < 1_048_576 -> "${size / 1_024} KB"
        else -> String.format(Locale.getDefault(), "%.1f MB", size / 1_048_576.0)
    }

    // ---- Wire strings as words ------------------------------------------

    /**
     * A wire value with its underscores spoken as spaces and the first letter
     * upper-cased: "new driver" → "New driver", "pickup_truck" → "Pickup truck".
     */
    fun humanise(wire: String?): String {
        if (wire.isNullOrBlank()) return ""
        val spaced = wire.replace('_', ' ')
        // Only the first character changes: "NEW_LEAD" → "NEW LEAD".
        return spaced.replaceFirstChar { it.uppercase() }
    }

    /** First letters of the first two words, upper-cased. Falls back to "?" for a blank name. */
    fun initials(name: String?): String {
        // Null, empty or all-whitespace names give no parts and end as "?"; "ada bee cole" → "AB".
        val parts = (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return parts.take(2)
            .joinToString(separator = "") { it.first().uppercase() }
            .ifEmpty { "?" }
    }

    // ---- Day arithmetic -------------------------------------------------

    /** The calendar day an instant falls in, as a linear index usable for grouping. */
    fun epochDay(millis: Long): Long =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

    /** Start-of-day (device zone) for a calendar-day index. */
    fun startOfDayMillis(epochDay: Long): Long =
        LocalDate.ofEpochDay(epochDay).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // ---- Geo ------------------------------------------------------------

    /**
     * Great-circle distance between two fixes, in metres. Null when either side
     * is missing.
     */
    fun haversineMeters(a: GeoPoint?, b: GeoPoint?): Double? {
        if (a == null || b == null) return null
        // Mean Earth radius in metres; one degree of latitude comes to about 111,195 m.
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val fromLat = Math.toRadians(a.lat)
        val toLat = Math.toRadians(b.lat)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            sin(dLng / 2) * sin(dLng / 2) * cos(fromLat) * cos(toLat)
        return 2 * earthRadius * atan2(sqrt(h), sqrt(1 - h))
    }
}
