/*
 * Defines lead status codes as lowercase string constants rather than an enum, so plain string
 * fields carry them.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** Lead status values. */
object LeadStatus {
    const val NEW = "new"
    const val CONTACTED = "contacted"
    const val QUALIFIED = "qualified"
    const val UNQUALIFIED = "unqualified"
    const val WON = "won"
    const val LOST = "lost"
    const val NURTURE = "nurture"
}
