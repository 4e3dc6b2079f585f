/*
 * Combines a text query, multi-select sets, four toggles and a sort; derived properties summarise
 * how much is selected.
 */
package ke.co.twinfusion.leadpulse.ui.state

/**
 * Immutable query, filter and sort state for the lead list.
 */
data class LeadFilter(
    val query: String = "",
    val stageIds: Set<Long> = emptySet(),
    val statuses: Set<String> = emptySet(),
    val sources: Set<String> = emptySet(),
    val tags: Set<String> = emptySet(),
    val assigneeIds: Set<Long> = emptySet(),
    val onlyMine: Boolean = false,
    val onlyWithGps: Boolean = false,
    val onlyOverdue: Boolean = false,
    val onlyPendingSync: Boolean = false,
    val sort: LeadSort = LeadSort.RECENT,
) {
    /**
     * Each set entry counts separately and each enabled toggle adds one: two stages plus onlyMine
     * give 3.
     */
    val activeFilterCount: Int
        get() = stageIds.size + statuses.size + sources.size + tags.size + assigneeIds.size +
            (if (onlyMine) 1 else 0) + (if (onlyWithGps) 1 else 0) +
            (if (onlyOverdue) 1 else 0) + (if (onlyPendingSync) 1 else 0)
    /**
     * Ignores sort; a whitespace-only query also counts as empty.
     */
    val isEmpty: Boolean get() = query.isBlank() && activeFilterCount == 0
}
