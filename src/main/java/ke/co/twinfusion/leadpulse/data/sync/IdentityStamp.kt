package ke.co.twinfusion.leadpulse.data.sync

/**
 * Pure FOLD decision for a `public_uuid`: stamping and delete-folding in one, so that no two local
 * rows are left claiming one identity.
 */
object IdentityStamp {
    data class Plan(val stamp: Boolean, val fold: List<String>) {
        val hasDuplicates: Boolean get() = fold.isNotEmpty()
    }

    /**
     * [holders] = local ids of rows that currently hold the `public_uuid`, including the intended
     * survivor. STAMP iff the survivor is among the holders; FOLD = the other holders, without
     * repeats. `stamp=false` folds nothing.
     */
    fun plan(survivorLocalId: String, holders: List<String>): Plan {
        // A survivor that does not hold the uuid leaves every row untouched, even if others hold
        // it.
        if (survivorLocalId !in holders) return Plan(stamp = false, fold = emptyList())
        // For example, survivor "a" with holders [b, a, b, c] gives fold [b, c]. Each loser is
        // folded once, in first-seen order.
        return Plan(stamp = true, fold = holders.filter { it != survivorLocalId }.distinct())
    }
}
