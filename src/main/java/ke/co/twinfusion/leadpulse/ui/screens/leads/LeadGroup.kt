/*
 * Pairs an optional title with the LeadRow items that belong to it.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.ui.state.LeadRow

/**
 * As a data class, equality compares both the title and each row in order.
 */
internal data class LeadGroup(val title: String?, val rows: List<LeadRow>)
