/*
 * Draws a lead's detail screen from a set of Compose states passed into the constructor. If there
 * is no lead row, it shows a centered empty-state message and stops. Otherwise it shows, from top
 * to bottom, a header, a row of contact actions, a tab strip and the content of the selected tab.
 * Taps mostly write to the given mutable states instead of opening anything here. Reading those
 * states during composition makes this body recompose when they change.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.ui.components.ContactActions
import ke.co.twinfusion.leadpulse.ui.components.EmptyState
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
import ke.co.twinfusion.leadpulse.ui.state.LeadRow
import ke.co.twinfusion.leadpulse.ui.state.MediaRow
import ke.co.twinfusion.leadpulse.ui.state.TimelineEntry
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * Body of [LeadDetailScreen].
 */
private class LeadDetailBody(
    private val lead: LeadRow?,
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val leadKey: String,
    private val context: Context,
    private val loggingState: MutableState<String?>,
    private val schedulingState: MutableState<Boolean>,
    private val changingStageState: MutableState<Boolean>,
    private val tabState: MutableState<DetailTab>,
    private val detailState: State<LeadDetailUi?>,
    private val timelineState: State<List<TimelineEntry>>,
    private val followUpState: State<List<FollowUpRow>>,
    private val completingState: MutableState<FollowUpRow?>,
    private val reschedulingState: MutableState<FollowUpRow?>,
    private val mediaState: State<List<MediaRow>>,
) {
    @Composable
    fun invoke(padding: PaddingValues) {
        // The lambdas below capture this local, so after the null check they always see the same
        // non-null row.
        val row = lead
        if (row == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    icon = Icons.Filled.Timeline,
                    title = "Lead not found on this device",
                    body = "It may have been reassigned away from you, or it has not " +
                        "arrived in a sync yet.",
                )
            }
            // The early return keeps the column below from being drawn for a missing lead.
            return
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // The second line shows the company when it is set and falls back to the phone number
            // otherwise.
            LeadHeader(
                name = row.displayName,
                phoneOrEmail = row.company ?: row.phone,
                stageName = row.stageName,
                stageKey = row.stageKey,
                stageColorHex = row.stageColorHex,
                status = row.status,
                priority = row.priority,
                pendingSync = row.pendingSync,
                hasConflict = row.hasConflict,
            )
            // On a call tap, recordCall is launched in the given scope and the dialer opens right
            // away without waiting for it. Each tap records one call, even if the call is not
            // made. Visit sets the logging state to "visit", and the other two actions only raise
            // their flags.
            ActionRow(
                onCall = {
                    scope.launch { recordCall(graph, leadKey, row) }
                    ContactActions.dial(context, row.phone)
                },
                onWhatsApp = { ContactActions.whatsApp(context, row.phone) },
                onSms = { ContactActions.sms(context, row.phone) },
                onVisit = { loggingState.value = "visit" },
                onSchedule = { schedulingState.value = true },
                onChangeStage = { changingStageState.value = true },
            )
            // The selected index is the enum ordinal, and the tabs are drawn in values() order. So
            // the tab at position n is the one whose ordinal is n, and reordering DetailTab moves
            // both together.
            TabRow(
                selectedTabIndex = tabState.value.ordinal,
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                DetailTab.values().forEach { t ->
                    Tab(
                        selected = tabState.value == t,
                        onClick = { tabState.value = t },
                        text = { Text(text = t.label) },
                    )
                }
            }
            // Only the selected tab's content is composed, so a tab reads its state only while it
            // is shown.
            when (tabState.value) {
                // The detail must be non-null whenever Overview is selected, because the !! throws
                // on null. Navigate and open-map do nothing when the row has no geo.
                DetailTab.Overview -> OverviewTab(
                    // The detail is expected to be loaded once the lead is present.
                    detail = detailState.value!!,
                    onNavigate = {
                        row.geo?.let { ContactActions.navigateTo(context, it.lat, it.lng, row.displayName) }
                    },
                    onOpenMap = {
                        row.geo?.let { ContactActions.openMap(context, it.lat, it.lng) }
                    },
                    onOpenEmail = { ContactActions.email(context, row.email, row.displayName) },
                )
                DetailTab.Timeline -> TimelineTab(items = timelineState.value)
                // Complete and reschedule store the tapped FollowUpRow, and scheduling here raises
                // the same flag as the action row.
                DetailTab.FollowUps -> FollowUpsTab(
                    items = followUpState.value,
                    onSchedule = { schedulingState.value = true },
                    onComplete = { completingState.value = it },
                    onReschedule = { reschedulingState.value = it },
                )
                DetailTab.Media -> MediaTab(items = mediaState.value)
            }
        }
    }
}
