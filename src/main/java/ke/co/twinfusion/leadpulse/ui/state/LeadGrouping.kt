/*
 * Enumerates the lead list groupings, each with a human-readable label.
 */
package ke.co.twinfusion.leadpulse.ui.state

enum class LeadGrouping(val label: String) {
    NONE("Flat list"),
    STAGE("By stage"),
    DATE("By last activity"),
    ASSIGNEE("By assignee"),
}
