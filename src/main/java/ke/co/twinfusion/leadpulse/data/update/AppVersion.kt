package ke.co.twinfusion.leadpulse.data.update

/**
 * Dotted-version comparison via integers, never strings: `0.1.10` would sort
 * before `0.1.9` lexically. Segments are stored as integers so "0.2.0" > "0.1.10"
 * and "0.1.10" > "0.1.9" hold.
 */
object AppVersion {
    /** Guards against a malformed feed value producing absurd numbers. */
    private const val MAX_SEGMENTS = 4
    /**
     * Nine digits keep toInt() within Int range, since 999,999,999 is below Int.MAX_VALUE.
     */
    private const val MAX_SEGMENT_DIGITS = 9

    /**
     * null when `raw` isn't a dotted-integer version. Tolerates a leading "v"/"V"
     * and ignores any "-" or "+" suffix.
     */
    fun parse(raw: String?): List<Int>? {
        // A leading "v" is stripped before the suffix cut, so "v1.2.3-beta+5" parses as [1, 2, 3].
        val trimmed = raw?.trim()?.removePrefix("v")?.removePrefix("V")
            ?.substringBefore('-')?.substringBefore('+')
            ?: return null
        if (trimmed.isEmpty()) return null

        // A doubled, leading or trailing dot yields an empty segment, which rejects the whole
        // value.
        val segments = trimmed.split('.')
        if (segments.size > MAX_SEGMENTS) return null
        return segments.map { segment ->
            if (segment.isEmpty() || segment.length > MAX_SEGMENT_DIGITS || !segment.all(Char::isDigit)) return null
            segment.toInt()
        }
    }

    /**
     * Negative when [a] < [b], zero when equal, positive when [a] > [b]. null
     * when either side isn't parseable — callers treat that as "no decision",
     * never as an update being available.
     */
    fun compare(a: String?, b: String?): Int? {
        val left = parse(a) ?: return null
        val right = parse(b) ?: return null
        for (i in 0 until maxOf(left.size, right.size)) {
            // Missing trailing segments count as zero, so "1.2" equals "1.2.0".
            val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Strictly [candidate] > [current]. An unparseable side is "not newer", so
     * bad or placeholder feed data never reports an update.
     */
    fun isNewer(candidate: String?, current: String?): Boolean = (compare(candidate, current) ?: 0) > 0
}
