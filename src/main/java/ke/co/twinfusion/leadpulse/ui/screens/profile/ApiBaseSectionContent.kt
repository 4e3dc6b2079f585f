/*
 * Edits the API base URL through a draft held apart from the applied value. Typing and the two
 * preset buttons only rewrite the draft, and nothing takes effect until Apply launches
 * saveApiBaseUrl on the given scope. Apply is gated by comparing the draft with the current base
 * read from apiBaseState.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ApiBaseSectionContent(
    baseDraftState: MutableState<String>,
    scope: CoroutineScope,
    graph: UiGraph,
    apiBaseState: State<String>,
    sectionCard: ColumnScope,
) {
                    // The draft is read once per composition, so the text field and the Apply
                    // check below both see the same value.
                    val draft = readBaseDraft(baseDraftState)
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { baseDraftState.writeBaseDraft(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("API base URL") },
                        singleLine = true,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = Spacing.small),
                    ) {
                        // Each preset only overwrites the draft. The user still has to press Apply
                        // for it to take effect.
                        TextButton(onClick = { baseDraftState.writeBaseDraft("https://crm.example/api/v1/") }) {
                            Text("Production")
                        }
                        TextButton(onClick = { baseDraftState.writeBaseDraft("http://10.0.2.2/leadsmanagementsystem/api/v1/") }) {
                            Text("Emulator")
                        }
                        // The weighted spacer takes up the free width of the Row, which pushes
                        // Apply to the far end.
                        Spacer(Modifier.weight(1f))
                        // Saving runs in a coroutine on the passed scope, so the click handler
                        // returns at once. Apply is off for a blank draft such as "   " and for a
                        // draft equal to the current base, so re-applying the same URL is not
                        // possible.
                        Button(
                            onClick = {
                                scope.launch { saveApiBaseUrl(graph, baseDraftState) }
                            },
                            enabled = draft.isNotBlank() && draft != readApiBase(apiBaseState),
                        ) { Text("Apply") }
                    }
                    // This warning is shown whether or not the draft differs from the current
                    // base.
                    Text(
                        "Changing this signs you out of the current environment on the next call. " +
                            "Anything still queued belongs to the old environment — sync first.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
}
