package ke.co.twinfusion.leadpulse.domain.form

/**
 * The `duplicate_check` block. Only [fields] gate the guard; [action] selects the warn-vs-block
 * behaviour and defaults to [ACTION_WARN], and any value other than [ACTION_BLOCK] warns.
 */
data class DuplicateCheck(
    val fields: List<String> = emptyList(),
    val action: String = ACTION_WARN,
) {
    /** Block mode only when the action explicitly says so; warn otherwise. */
    val isBlocking: Boolean get() = action.equals(ACTION_BLOCK, ignoreCase = true)

    /** The guard is on iff the form names at least one field to match against. */
    val isEnabled: Boolean get() = fields.isNotEmpty()

    companion object {
        // Tokens of `duplicate_check.action`.
        const val ACTION_WARN = "warn"

        // Compared ignoring case, so "BLOCK" or "Block" also blocks; any other token, including an
        // empty or misspelt one, warns.
        const val ACTION_BLOCK = "block"
    }
}
