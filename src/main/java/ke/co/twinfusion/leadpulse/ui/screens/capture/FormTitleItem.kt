/*
 * Renders a page heading as one lazy-list item, in the theme's medium title style at semi-bold
 * weight with a small top padding.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormPage

class FormTitleItem(private val page: FormPage) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = page.title.ifBlank { "More details" },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
