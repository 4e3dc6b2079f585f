package ke.co.twinfusion.leadpulse.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.ui.graphics.vector.ImageVector

/** The runtime permissions the app asks for, with what it tells the user about each. */
enum class AppPermission(
    val manifestPermissions: List<String>,
    val icon: ImageVector,
    val title: String,
    val rationale: String,
) {
    Location(
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        Icons.Outlined.LocationOn,
        "Location",
        "LeadPulse tags captured leads with where they were met, so you can find them on the map later.",
    ),
    Camera(
        listOf(Manifest.permission.CAMERA),
        Icons.Outlined.PhotoCamera,
        "Camera",
        "LeadPulse uses the camera to attach photos to the leads you capture.",
    ),
    Notifications(
        if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList(),
        Icons.Outlined.Notifications,
        "Notifications",
        "LeadPulse reminds you of follow-ups that are due and tells you when sync needs attention.",
    );

    /** Granted when any of its manifest permissions is held (coarse location is enough), or none is needed. */
    fun isGranted(context: Context): Boolean = manifestPermissions.isEmpty() ||
        manifestPermissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
