package ke.co.twinfusion.leadpulse.ui.state

/** Follow-up totals per bucket. */
data class FollowUpCounts(
    val today: Int = 0,
    val overdue: Int = 0,
    val upcoming: Int = 0,
    val completed: Int = 0,
)
