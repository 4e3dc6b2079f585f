package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One table's portion of a diff: rows created, rows updated, and ids deleted.
 */
@Serializable
data class TableDelta<T>(
    @Serializable(LenientListSerializer::class) val created: List<T> = emptyList(),
    @Serializable(LenientListSerializer::class) val updated: List<T> = emptyList(),
    @Serializable(LenientStringListSerializer::class) val deleted: List<String> = emptyList(),
) {
    val isEmpty: Boolean get() = created.isEmpty() && updated.isEmpty() && deleted.isEmpty()
    /**
     * Mixes row counts with deleted ids, so 2 created, 1 updated and 3 deleted gives 6.
     */
    val size: Int get() = created.size + updated.size + deleted.size

    /** created rows followed by updated rows. */
    fun upserts(): List<T> = created + updated
}
