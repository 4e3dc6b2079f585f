package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ke.co.twinfusion.leadpulse.ui.components.PermissionGate
import ke.co.twinfusion.leadpulse.ui.components.SectionCard

/**
 * Location / Camera / Notifications status rows. Each row shows the current grant state
 * and asks for the permission through its gate.
 */
@Composable
fun LazyItemScope.PermissionsItem(
    locationGate: PermissionGate,
    cameraGate: PermissionGate,
    notificationsGate: PermissionGate,
) {
    SectionCard(title = "Permissions") {
        // Each row shows the grant state read during this composition and calls its gate's ask
        // only when the user taps to allow.
        PermissionRow("Location", locationGate.granted, onAllow = locationGate::ask)
        PermissionRow("Camera", cameraGate.granted, onAllow = cameraGate::ask)
        PermissionRow("Notifications", notificationsGate.granted, onAllow = notificationsGate::ask)
    }
}
