/*
 * Decodes per-table change counts through FlexInt, each defaulting to zero when absent.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/** Per-table change tallies (created / updated / deleted). */
@Serializable
data class TableCounts(
    @Serializable(FlexInt::class) val created: Int = 0,
    @Serializable(FlexInt::class) val updated: Int = 0,
    @Serializable(FlexInt::class) val deleted: Int = 0,
) {
    /**
     * Sums all three counts, so 2 created, 1 updated and 0 deleted gives 3.
     */
    val total: Int get() = created + updated + deleted
}
