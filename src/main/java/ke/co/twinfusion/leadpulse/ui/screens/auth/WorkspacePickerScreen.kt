/*
 * Shows a full-screen list of the user's workspaces and lets them pick which one this device works
 * in. A LaunchedEffect keyed on reloadKey loads the list into data, and the `when` block shows one
 * of four states in a fixed order: spinner, error card, empty card or list. Tapping a row sets
 * binding, which swaps the list for the spinner, calls selectWorkspace, then clears binding.
 * WorkspaceRow draws one card and marks the bound workspace with a check icon.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.WorkspaceChoice
import ke.co.twinfusion.leadpulse.ui.state.WorkspaceOption
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Lets the signed-in user choose which workspace this device works in.
 *
 * The workspaces are loaded from the session store; the one currently bound is
 * marked in the list.
 *
 * @param onSecondaryClick an optional alternative exit; hidden while a workspace
 *                     is being applied.
 */
@Composable
fun WorkspacePickerScreen(
    modifier: Modifier = Modifier,
    onSecondaryClick: (() -> Unit)? = null,
) {
    // The session is collected with the lifecycle, so the footer email and the fallback bound id
    // recompose whenever the session store emits.
    val graph = LocalUiGraph.current
    val session by graph.session.session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Stays null until the first load finishes; each later load replaces the whole object, so an
    // earlier error disappears once a result without one arrives.
    var data by remember { mutableStateOf<WorkspaceChoice?>(null) }
    // Starts true so the very first frame shows the spinner rather than the empty-list card, which
    // would otherwise match while data is still null.
    var loading by remember { mutableStateOf(true) }
    var binding by remember { mutableStateOf<Long?>(null) } // workspace being applied
    // Bumped to re-fire the load (after an error or an empty list).
    var reloadKey by remember { mutableStateOf(0) }

    // Prefer the workspace reported with the loaded list; fall back to whatever
    // is in the session store.
    val bound = data?.current ?: session.workspaceId

    // Runs once on entry and again each time a Try again button increments reloadKey; a key change
    // during a load cancels the running coroutine and starts a new one.
    LaunchedEffect(reloadKey) {
        // Resetting this on a retry puts the spinner back in place of the error or empty card
        // until the new result lands.
        loading = true
        data = graph.session.loadWorkspaces()
        loading = false
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BrandColors.navy, BrandColors.navy700))),
    ) {
        // The status and navigation bar insets are applied before the side gutter, so content
        // clears the system bars and keeps the same horizontal margin.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.gutter),
        ) {
                Spacer(Modifier.height(Spacing.section))
                Text(
                    "Choose a workspace",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(Spacing.tiny))
                // The administrator explanation appears only once data is loaded and
                // isPlatformAdmin is true; null data or a false flag shows the generic line.
                Text(
                    if (data?.isPlatformAdmin == true)
                        "Your account administers the whole platform, so LeadPulse needs to know which workspace to work in. You can change this later."
                    else "Pick the workspace to sync on this device.",
                    color = BrandColors.lime,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(Spacing.large))

                // Branch order decides what is shown. A result with both an error and no
                // workspaces shows the error card, because the error check comes before the empty
                // check. While a tap is being applied, the spinner wins even though data holds a
                // full list.
                when {
                    // The spinner also stays up while a tapped workspace is being applied.
                    loading || binding != null -> Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(Spacing.medium))
                        Text(
                            if (binding != null) "Preparing this workspace…" else "Loading workspaces…",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    data?.error != null -> Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(Modifier.padding(Spacing.large)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                                Icon(Icons.Filled.ErrorOutline, null, tint = BrandColors.red)
                                Text("We could not load your workspaces.", style = MaterialTheme.typography.titleSmall)
                            }
                            Spacer(Modifier.height(Spacing.small))
                            // By this branch the error is non-null, but data is a delegated state
                            // property, so the compiler cannot smart-cast it and orEmpty supplies
                            // the String.
                            Text(data?.error.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            // Incrementing the key is the only way to re-run the load; the
                            // LaunchedEffect above does the actual work.
                            TextButton(onClick = { reloadKey++ }) { Text("Try again") }
                        }
                    }

                    // Matches both when data is null and when the list is empty, so a null result
                    // lands on this card rather than the list.
                    data?.workspaces.isNullOrEmpty() -> Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(Modifier.padding(Spacing.large)) {
                            Text("No workspaces yet", style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(Spacing.small))
                            Text(
                                "This account is not a member of any active workspace. Ask an administrator to add you to one.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            TextButton(onClick = { reloadKey++ }) { Text("Try again") }
                        }
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(Spacing.small),
                        ) {
                            // The non-null assertion holds here because the previous branch
                            // already caught a null data.
                            val all = data!!.workspaces
                            // Keying rows by id keeps each row's identity stable when a reload
                            // returns the same workspaces in a different order.
                            items(all, key = { it.id }) { workspace ->
                                WorkspaceRow(
                                    workspace = workspace,
                                    selected = workspace.id == bound,
                                    onClick = {
                                        binding = workspace.id
                                        scope.launch {
                                            // Runs in the screen's coroutine scope, so leaving the
                                            // screen cancels it. Until it returns, binding is
                                            // non-null and the spinner replaces the list, so a
                                            // second row cannot be tapped.
                                            graph.session.selectWorkspace(workspace.id)
                                            // Clearing binding brings the list and the secondary
                                            // button back once selectWorkspace has returned.
                                            binding = null
                                        }
                                    },
                                )
                            }
                        }
                    }
                }

                // The alternative exit is hidden while a workspace is being applied, so the user
                // cannot leave mid-selection.
                if (onSecondaryClick != null && binding == null) {
                    Spacer(Modifier.height(Spacing.medium))
                    TextButton(onClick = onSecondaryClick, modifier = Modifier.fillMaxWidth()) { Text("Use this device without a workspace") }
                }

                // The weighted spacer takes all leftover height, pinning the sign-in footer to the
                // bottom however short the content above is.
                Spacer(Modifier.weight(1f))
                // Email is preferred, then name; with no user or neither field set, the line reads
                // just "Signed in as ".
                Text(
                    "Signed in as ${session.user?.email ?: session.user?.name ?: ""}",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(Spacing.gutter))
        }
    }
}

/**
 * Draws one workspace as a tappable card showing an icon, the name, an optional second line and a
 * check mark when selected is true.
 */
@Composable
internal fun WorkspaceRow(
    workspace: WorkspaceOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The whole card is clickable, and heightIn keeps it at least one touch target tall even when
    // the second line is absent.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Spacing.touchTarget)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // A fixed 40dp circle with a translucent teal fill behind the icon keeps every row's
            // leading graphic the same size.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(BrandColors.teal.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Business, null, tint = BrandColors.teal) }
            Column(Modifier.weight(1f)) {
                Text(workspace.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // Prefer the subtitle; fall back to the plan label.
                val subtitle = workspace.subtitle ?: workspace.plan
                // isNullOrBlank hides the line in both cases; for example, a null subtitle with a
                // blank plan shows only the name.
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (selected) {
                // Only the check icon carries a content description, so screen readers announce
                // "Current" on the selected row while the business icon stays decorative.
                Icon(Icons.Filled.Check, contentDescription = "Current", tint = BrandColors.teal)
            }
        }
    }
}
