package ke.co.twinfusion.leadpulse.data.sync

import kotlin.ranges.coerceAtLeast

/**
 * A pull-decode drop: how many rows a table was expected to deliver versus
 * how many the device decoded.
 */
data class TableShortfall(val table: String, val expected: Int, val decoded: Int) {
    /** Positive when decoding dropped rows, zero when this table is fine. */
    val missing: Int get() = (expected - decoded).coerceAtLeast(0)

    /**
     * Example: expected 10, decoded 7 gives "(-3)". Decoding more than expected gives "(-0)".
     */
    override fun toString() = "$table: expected $expected, decoded $decoded (-$missing)"
}
