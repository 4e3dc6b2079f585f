/*
 * Wraps fixed English strings in composables for the sync centre. The three section headers share
 * one titleMedium style through SectionTitle, the empty-outbox note reuses the shared EmptyState
 * component, and each action label is a bare Text for the caller to place.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ke.co.twinfusion.leadpulse.ui.components.EmptyState

/** Section titles, the empty-outbox note and the action labels of the sync centre. */
@Composable
private fun SectionTitle(text: String) {
    // Every header goes through here, so changing this style restyles all three section titles at
    // once.
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun ConflictsHeader() = SectionTitle("Needs your decision")

@Composable
internal fun OutboxHeader() = SectionTitle("Outbox")

@Composable
internal fun FailedMediaHeader() = SectionTitle("Uploads that failed")

@Composable
internal fun EmptyOutbox() = EmptyState(
    icon = Icons.Filled.CloudDone,
    title = "All caught up",
    message = "Every change on this phone has reached the server.",
)

@Composable internal fun OutboxRetryLabel() = Text("Retry")

@Composable internal fun OutboxDiscardLabel() = Text("Discard")

@Composable internal fun OpenLeadLabel() = Text("Open lead")

@Composable internal fun ConflictKeepServerLabel() = Text("Keep server")

@Composable internal fun ConflictKeepMineLabel() = Text("Keep mine")

/**
 * This shows the same text as OpenLeadLabel, and MediaRetryLabel matches OutboxRetryLabel, so
 * editing one of a pair leaves its twin unchanged.
 */
@Composable internal fun ConflictOpenLeadLabel() = Text("Open lead")

@Composable internal fun MediaRetryLabel() = Text("Retry")
