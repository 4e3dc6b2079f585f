/*
 * Renders the sync screen's last-sync card from the current SyncState, reading syncState.value
 * afresh for each row. The fixed rows always show, while the failure, sign-in, unreadable-record
 * and error rows appear only when their condition holds.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

@Composable
fun LazyItemScope.LastSyncItem(syncState: State<SyncState>) {
    SectionCard(title = "Last sync") {
        // The formatted text is tested, not the raw value, so any blank result from Fmt.stamp
        // reads as Never.
        InfoRow("Last successful", Fmt.stamp(syncState.value.lastSuccessAt).ifBlank { "Never" })
        // A null watermark skips formatting entirely and shows None yet.
        InfoRow("Watermark", syncState.value.lastSyncAt?.let(Fmt::stamp) ?: "None yet")
        InfoRow("Queued changes", syncState.value.pendingMutations.toString())
        InfoRow("Queued uploads", syncState.value.pendingMedia.toString())
        InfoRow("Conflicts", syncState.value.conflicts.toString())
        // Hidden at zero, so a healthy sync shows no failure row.
        if (syncState.value.failedMutations > 0) {
            InfoRow("Could not be sent", syncState.value.failedMutations.toString())
        }
        if (syncState.value.signInRequired) {
            InfoRow("Session", "Signed out by the server. Sign in again to sync.")
        }
        if (syncState.value.hasUnreadableRecords) {
            InfoRow("Could not be read", syncState.value.unreadableRecords.toString())
            if (syncState.value.unreadableTables.isNotEmpty()) {
                InfoRow(
                    "Affected tables",
                    syncState.value.unreadableTables.joinToString(", ") {
                        // Each entry is split at its first colon. For example, "leads:3" gives the
                        // humanised "leads" followed by ×3, and an entry with no colon shows ×?.
                        val label = Fmt.humanise(it.substringBefore(':'))
                        "$label ×${it.substringAfter(':', "?")}"
                    },
                )
            }
            syncState.value.unreadableDetail?.let { InfoRow("First reason", it) }
            Text(
                "The sync marker has been held back, so these records will be requested again on " +
                    "the next sync. Nothing has been lost on the server, and your own changes still go up.",
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.amber,
            )
        }
        // Null and whitespace-only errors are both skipped. The elvis fallback only satisfies the
        // non-null parameter.
        if (!syncState.value.lastError.isNullOrBlank()) {
            InfoRow("Last error", syncState.value.lastError ?: "")
        }
    }
}
