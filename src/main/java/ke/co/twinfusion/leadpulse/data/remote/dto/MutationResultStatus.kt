package ke.co.twinfusion.leadpulse.data.remote.dto

/** Status values of a mutation result. */
object MutationResultStatus {
    /**
     * Plain string constants, so status checks are exact, case-sensitive string comparisons.
     */
    const val APPLIED = "applied"
    const val CONFLICT = "conflict"
    const val REJECTED = "rejected"
}
