/*
 * Connects form media handling to the local Room media table and the sync layer. observe streams
 * recent media rows as a map keyed by client id. attach stores a new LOCAL row built from the
 * request. detach and retry look up the row by client id and pass its local id to the media
 * repository; retry then asks sync to upload media at once.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.io.File

import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.form.FormMediaPort
import ke.co.twinfusion.leadpulse.domain.form.MediaAttachRequest
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [FormMediaPort] backed by Room and the sync repositories.
 */
class RoomFormMediaPort(private val data: DataGraph) : FormMediaPort {

    override fun observe(): Flow<Map<String, MediaItem>> {
        // If two rows share a client id, associate keeps the later one.
        return data.database.mediaDao().observeRecent().map { list ->
            list.associate { it.clientId to it.toDomain() }
        }
    }

    override suspend fun attach(request: MediaAttachRequest): MediaItem {
        val clientId = Outbox.newClientId("m")
        val file = File(request.localPath)
        // Prefer the actual on-disk size when the file is present
        val size = if (file.exists()) file.length() else request.size
        // Both ids get the same generated value. takenAt falls back to the current time when the
        // ISO conversion returns null.
        val entity = MediaEntity(
            localId = clientId,
            clientId = clientId,
            kind = request.kind,
            mime = request.mime,
            size = size,
            width = request.width,
            height = request.height,
            formFieldKey = request.formFieldKey,
            geo = request.geo,
            takenAt = Converters.isoToEpochMillis(request.takenAt) ?: System.currentTimeMillis(),
            localPath = request.localPath,
            uploadState = MediaUploadState.LOCAL,
        )
        data.database.mediaDao().upsert(entity)
        return entity.toDomain()
    }

    override suspend fun detach(clientId: String) {
        // An unknown client id returns silently without touching the repository.
        val e = data.database.mediaDao().findByClientId(clientId) ?: return
        data.mediaRepository.discard(e.localId)
    }

    override suspend fun retry(clientId: String) {
        val e = data.database.mediaDao().findByClientId(clientId)
        if (e != null) {
            data.mediaRepository.retry(e.localId)
        }
        // This runs even when no row matched the client id.
        data.syncRepository.uploadMediaNow()
    }
}
