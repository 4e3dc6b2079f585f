/*
 * Lists the sort orders for the leads list, each with its label.
 */
package ke.co.twinfusion.leadpulse.ui.state

enum class LeadSort(val label: String) {
    RECENT ("Recently updated"),
    CREATED("Newest first"),
    NAME   ("Name A–Z"),
    VALUE  ("Highest value"),
    FOLLOW_UP("Follow-up soonest"),
}
