package ke.co.twinfusion.leadpulse.ui.screens.capture

import java.io.File

/** Result of importing a file. */
data class ImportedFile(
    val file: File,
    val displayName: String,
    val mime: String,
    val size: Long,
)
