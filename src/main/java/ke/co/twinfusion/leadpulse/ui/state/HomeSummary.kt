/*
 * Carries summary counts and a pipeline value; each number starts at zero and the currency starts
 * as KES.
 */
package ke.co.twinfusion.leadpulse.ui.state

data class HomeSummary(
    val myLeads: Int = 0,
    val newThisWeek: Int = 0,
    val capturedThisWeek: Int = 0,
    val activitiesThisWeek: Int = 0,
    val dueToday: Int = 0,
    val overdue: Int = 0,
    val upcoming: Int = 0,
    val wonThisMonth: Int = 0,
    val pipelineValue: Double = 0.0,
    val currency: String = "KES",
)
