package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.net.Uri
import java.io.File

/**
 * Capture target = a file plus the URI that points at it.
 */
data class CaptureTarget(val file: File, val uri: Uri)
