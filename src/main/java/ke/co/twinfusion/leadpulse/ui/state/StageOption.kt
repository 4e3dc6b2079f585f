/*
 * Plain value holder for a stage; unset, kind is "open", colour null and position 0.
 */
package ke.co.twinfusion.leadpulse.ui.state

data class StageOption(
    val id: Long,
    val name: String,
    val key: String?,
    val kind: String = "open",
    val colorHex: String? = null,
    val position: Int = 0,
)
