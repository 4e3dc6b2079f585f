/*
 * Holds one selectable workspace and derives an optional subtitle from its lead and user counts.
 */
package ke.co.twinfusion.leadpulse.ui.state

/** One selectable workspace. */
data class WorkspaceOption(
    val id: Long,
    val name: String,
    val plan: String? = null,
    val users: Int? = null,
    val leads: Int? = null,
) {
    val subtitle: String?
        get() {
            val parts = listOfNotNull(
                leads?.let { "$it lead${if (it == 1) "" else "s"}" },
                users?.let { "$it user${if (it == 1) "" else "s"}" },
            )
            // For example, leads=1 and users=3 give "1 lead · 3 users", while both null give a
            // null subtitle.
            return if (parts.isEmpty()) null else parts.joinToString(" · ")
        }
}
