package ke.co.twinfusion.leadpulse.domain.form

/** A group of [LogicCondition]s and nested groups joined by [mode]. */
data class LogicGroup(
    val mode: Mode = Mode.ALL,
    val conditions: List<LogicCondition> = emptyList(),
    val groups: List<LogicGroup> = emptyList(),
) {
    enum class Mode { ALL, ANY }
    /**
     * Ignores mode; a nested group that is itself empty still counts.
     */
    val isEmpty: Boolean get() = conditions.isEmpty() && groups.isEmpty()
}
