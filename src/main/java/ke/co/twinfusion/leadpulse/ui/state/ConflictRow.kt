/*
 * Carries one sync conflict to the UI as plain values, with its field-level SyncConflict entries
 * attached.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.SyncConflict

/**
 * recordKey may be null, while recordLabel is always set; kind and fields may be left out.
 */
data class ConflictRow(
    val conflictId: String,
    val mutationId: String,
    val table: String,
    val recordKey: String?,
    val recordLabel: String,
    val detectedAtMillis: Long,
    val kind: String? = null,
    val fields: List<SyncConflict> = emptyList(),
)
