package ke.co.twinfusion.leadpulse.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

// Read failures fall back to empty preferences; any other error is rethrown.
internal suspend fun handlePrefsError(
    collector: FlowCollector<Preferences>,
    e: Throwable
) {
    // Emitting empty preferences lets collectors continue with defaults instead of failing the
    // flow.
    if (e is IOException) collector.emit(emptyPreferences()) else throw e
}
