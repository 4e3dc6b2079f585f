package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

/** Titles, icons and button labels of the profile screen and its dialogs. */
@Composable internal fun ProfileTitle() = Text("Profile & settings")

@Composable internal fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

@Composable internal fun PermissionActionLabel() = Text("Allow")

@Composable internal fun SignOutIcon() = Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)

@Composable internal fun SignOutTitle() = Text("Sign out?")

@Composable internal fun SignOutDismissLabel() = Text("Cancel")

@Composable internal fun ClearIcon() = Icon(Icons.Filled.DeleteForever, contentDescription = null, tint = BrandColors.red)

@Composable internal fun ClearTitle() = Text("Clear local data?")

@Composable internal fun ClearConfirmText() =
    Text("Every lead, activity and photo stored on this phone is removed. Data on the server stays.")

@Composable internal fun ClearConfirmLabel() = Text("Clear")

@Composable internal fun ClearDismissLabel() = Text("Cancel")

@Composable internal fun BlockedIcon() = Icon(Icons.Filled.SyncProblem, contentDescription = null, tint = BrandColors.amber)

@Composable internal fun BlockedTitle() = Text("Sync first")

@Composable internal fun BlockedSyncLabel() = Text("Open sync")

@Composable internal fun BlockedDismissLabel() = Text("Close")

@Composable internal fun DoneTitle() = Text("Local data cleared")

@Composable internal fun DoneText() = Text("This phone will sync your workspace again from the server.")

@Composable internal fun DoneLabel() = Text("OK")

/** Reads of the screen's state holders, as its section pieces take them. */
internal fun readSession(state: State<SessionSnapshot>): SessionSnapshot = state.value

internal fun readUpdate(state: State<AppUpdateUi>): AppUpdateUi = state.value

internal fun readBaseDraft(state: State<String>): String = state.value

internal fun readApiBase(state: State<String>): String = state.value

internal fun MutableState<String>.writeBaseDraft(value: String) {
    this.value = value
}
