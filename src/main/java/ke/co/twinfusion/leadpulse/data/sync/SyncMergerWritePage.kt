package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPullResponse

/**
 * Writes the markers of [page] through [SyncMerger.writeMarkers].
 *
 * [advanceWatermark] and [reconciliation] are passed on unchanged.
 */
internal suspend fun SyncMerger.writePage(
    page: SyncPullResponse,
    advanceWatermark: Boolean,
    reconciliation: PageReconciliation,
) {
    // Forwards all three arguments unchanged; nothing here filters the page or touches the
    // watermark.
    writeMarkers(page, advanceWatermark, reconciliation)
}
