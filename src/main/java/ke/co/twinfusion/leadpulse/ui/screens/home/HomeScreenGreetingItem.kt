/*
 * Builds the home headline from greeting() plus the user's first name, read from session state
 * during composition.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot

/** Greeting headline, followed by the user's first name when one is known. */
internal class HomeScreenGreetingItem(
    private val session: State<SessionSnapshot>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        val greetingText = greeting()
        // The text before the first space becomes the suffix, so "A B" gives ", A"; a missing user
        // or name gives an empty suffix.
        val nameSuffix = session.value.user?.name?.substringBefore(' ')?.let { ", ${it}" }.orEmpty()
        Text(text=greetingText + nameSuffix, style=MaterialTheme.typography.headlineSmall)
    }
}
