package ke.co.twinfusion.leadpulse.ui.state

/** A selectable user. */
data class UserOption(val id: Long, val name: String, val role: String? = null, val avatar: String? = null)
