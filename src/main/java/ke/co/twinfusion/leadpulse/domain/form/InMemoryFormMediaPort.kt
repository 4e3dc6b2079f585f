/*
 * Keeps attached media in memory as a map from generated client id to item, held in a StateFlow
 * that observe exposes. attach builds an item in LOCAL state from the request and adds it. detach
 * removes it by key. Nothing here moves an item past LOCAL.
 */
package ke.co.twinfusion.leadpulse.domain.form

import java.util.UUID
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InMemoryFormMediaPort : FormMediaPort {
    private val items = MutableStateFlow<Map<String, MediaItem>>(emptyMap())

    override fun observe(): Flow<Map<String, MediaItem>> = items.asStateFlow()

    override suspend fun attach(request: MediaAttachRequest): MediaItem {
        // The "media_" prefix plus a random UUID gives each attach a fresh key, so attaching the
        // same request twice yields two entries.
        val item = MediaItem(
            clientId = "media_${UUID.randomUUID()}",
            kind = request.kind,
            mime = request.mime,
            size = request.size,
            width = request.width,
            height = request.height,
            formFieldKey = request.formFieldKey,
            leadRef = request.leadRef,
            geo = request.geo,
            takenAt = request.takenAt,
            localPath = request.localPath,
            state = MediaUploadState.LOCAL,
        )
        items.update { current -> current + (item.clientId to item) }
        return item
    }

    override suspend fun detach(clientId: String) {
        // Detaching an unknown id leaves the map unchanged.
        items.update { current -> current - clientId }
    }
}
