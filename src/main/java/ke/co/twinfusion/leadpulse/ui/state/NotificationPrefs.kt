package ke.co.twinfusion.leadpulse.ui.state

/** Per-category notification toggles. */
data class NotificationPrefs(
    val followUpReminders: Boolean = true,
    val overdueDigest: Boolean = true,
    val leadAssigned: Boolean = true,
    val syncFailures: Boolean = true,
)
