/*
 * String constants for the two directions an activity can take.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** [Activity.direction]. */
object ActivityDirection {
    const val OUTBOUND: String = "outbound"
    const val INBOUND: String = "inbound"
}
