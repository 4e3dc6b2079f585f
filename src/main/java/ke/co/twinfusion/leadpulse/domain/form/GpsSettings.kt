/*
 * Form GPS options; FormValidator reads require and minAccuracyM.
 */
package ke.co.twinfusion.leadpulse.domain.form

data class GpsSettings(
    val capture: Boolean = true,
    val require: Boolean = false,
    val allowManualPin: Boolean = true,
    val minAccuracyM: Double? = null,
)
