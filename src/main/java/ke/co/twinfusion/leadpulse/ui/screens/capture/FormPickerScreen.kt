package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.EmptyState
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.components.SyncSummaryCard
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Lists the published forms to capture with; [syncState], when given, heads the list so the
 * agent sees whether forms are current, with [onSyncNow] to refresh them.
 */
@Composable
fun FormPickerScreen(
    onFormPick: (formId: Long) -> Unit,
    syncState: SyncState? = null,
    onSyncNow: (() -> Unit)? = null,
) {
    val port = rememberCaptureDependencies().capturePort
    val forms by remember(port) { port.observeForms() }.collectAsState(initial = null)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        if (syncState != null && onSyncNow != null) {
            item { SyncSummaryCard(state = syncState, onSyncNow = onSyncNow) }
        }
        val published = forms.orEmpty().filter { it.isPublished }
        if (forms != null && published.isEmpty()) {
            item {
                EmptyState(
                    icon = Icons.Outlined.Description,
                    title = "No forms yet",
                    message = "Published forms appear here after the next sync.",
                    actionLabel = onSyncNow?.let { "Sync now" },
                    onAction = onSyncNow,
                )
            }
        }
        items(published, key = { it.id }) { form ->
            SectionCard(
                modifier = Modifier.clickable { onFormPick(form.id) },
                title = form.name,
                subtitle = form.description ?: form.category,
            ) {
                if (form.requireGps) {
                    Text("GPS required", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
