/*
 * Shows a saved signature by loading the item's local file with Coil, fitted to the full available
 * width with padding around it.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import ke.co.twinfusion.leadpulse.domain.model.MediaItem

internal class SignatureImageContent(
    private val item: MediaItem,
) {
    @Composable
    operator fun invoke() {
        // The path is read once into a local and then checked; when localPath is null, nothing is
        // drawn, not even a placeholder.
        val path: String? = item.localPath
        if (path != null) {
          // Coil loads the file asynchronously. ContentScale.Fit keeps the whole signature visible
          // inside the padded full-width area without cropping it.
          AsyncImage(
            model = File(path),
            contentDescription = "Signature",
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            contentScale = ContentScale.Fit,
          )
        }
    }
}
