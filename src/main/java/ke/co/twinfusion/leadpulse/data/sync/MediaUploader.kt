/*
 * Uploads locally captured media files to the server in three calls: presign, byte upload,
 * confirm. uploadPending fetches a batch from the media DAO and passes each item to upload. upload
 * picks the starting step from the item's stored state, then passes the returned copy on through
 * presign, putBytes and confirm. Each step saves its copy with upsert before the next one runs, so
 * the stored row always shows the last step that finished. Any exception ends the chain and goes
 * to markFailed, which saves the error and, for retryable failures, sets a backoff time for the
 * next attempt.
 */
package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiConfig
import ke.co.twinfusion.leadpulse.data.remote.ApiErrorBody
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaConfirmRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaPresignRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaUploadTarget
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState

/**
 * Drives the presigned media upload pipeline for one queued item.
 *
 * LOCAL -> presign -> PRESIGNED -> upload bytes -> UPLOADED -> confirm -> CONFIRMED.
 *
 * Every step writes the item's state back so an interrupted upload resumes from
 * the right place (a presigned URL is reused while it is still usable, otherwise re-presigned).
 */
class MediaUploader(
    private val db: LeadPulseDatabase,
    private val api: ApiClient,
) {

    /** Upload every media item that is still waiting to pass through the pipeline. */
    suspend fun uploadPending(limit: Int = 20): MediaUploadStats {
        val pending = db.mediaDao().pendingUploads(limit = limit)
        var uploaded = 0
        var failed = 0
        // Items run one after another, and each failure is only counted, because upload turns
        // exceptions from its steps into a false result instead of throwing.
        pending.forEach { media ->
            if (upload(media)) uploaded++ else failed++
        }
        return MediaUploadStats(pending.size, uploaded, failed)
    }

    /** Run one item through the remaining pipeline. Returns true once CONFIRMED. */
    suspend fun upload(item: MediaEntity): Boolean {
        val file = item.localPath?.let(::File)
        // A null path and a deleted file are both treated as permanent, so no nextAttemptAt is set
        // and the item is not retried on a schedule.
        if (file == null || !file.exists()) {
            markFailed(item, "The captured file is no longer on this device.", permanent = true)
            return false
        }

        // current is reassigned after each step so the next step gets the fields the previous one
        // saved; for example, putBytes reads the uploadUrl that presign just stored.
        var current = item
        return try {
            // 1. presign — skipped when a usable URL already exists (resume case); a FAILED item
            // starts over, since the step it failed at is not known
            if (current.uploadState == MediaUploadState.LOCAL || current.uploadState == MediaUploadState.FAILED ||
                !current.presignIsUsable()) {
                // presign returns a PRESIGNED copy, so the check below runs putBytes in this same
                // call.
                current = presign(current, file)
            }
            // 2. send the bytes to the presigned URL
            if (current.uploadState == MediaUploadState.PRESIGNED) {
                current = putBytes(current, file)
            }
            // 3. confirm — records the server's URLs and dimensions
            if (current.uploadState == MediaUploadState.UPLOADED) {
                confirm(current, file)
            }
            // true is returned whenever nothing throws, including when the item's state matched
            // none of the three steps.
            true
        } catch (e: ApiException) {
            // Whether the failure is permanent comes from the exception's isRetryable flag; a
            // permanent failure gets no retry time.
            markFailed(current, e.message ?: "Upload failed", permanent = !e.isRetryable)
            false
        } catch (e: Exception) {
            // Every other exception is treated as retryable, including the IllegalStateException
            // from the checkNotNull calls in putBytes and confirm.
            Log.w(TAG, "media upload crashed for ${current.localId}", e)
            markFailed(current, e.message ?: "Upload failed", permanent = false)
            false
        }
    }

    private suspend fun presign(item: MediaEntity, file: File): MediaEntity {
        // Only the network call is retried; the size check and the database write run once, after
        // it returns.
        val response = api.withRetry {
            api.mediaPresign(
                MediaPresignRequest(
                    kind = item.kind,
                    mime = item.mime,
                    size = file.length(),
                    clientId = item.clientId,
                    leadId = item.leadServerId,
                    leadUuid = item.leadUuid,
                    leadRef = item.leadLocalId.takeIf { item.leadUuid == null && item.leadServerId == null },
                    activityId = item.activityServerId,
                    activityRef = item.activityLocalId.takeIf { item.activityUuid == null },
                    formFieldKey = item.formFieldKey,
                    geo = item.geo,
                    takenAt = Converters.epochMillisToIso(item.takenAt),
                ),
            )
        }

        // The sizes use integer division, so a 27,262,976-byte file against a 26,214,400-byte
        // limit reads "26 MB; the limit is 25 MB". Because this throws before upsert, the row
        // keeps its old state.
        if (response.maxBytes != null && file.length() > response.maxBytes) {
            throw ApiException.TooLarge(
                ApiErrorBody(
                    code = "too_large",
                    message = "This file is ${file.length() / (1024 * 1024)} MB; the limit is " +
                        "${response.maxBytes / (1024 * 1024)} MB.",
                ),
            )
        }

        // The size saved is the file length read at presign time, and clearing lastError removes
        // the message left by an earlier failed attempt.
        val updated = item.copy(
            mediaUuid = response.mediaUuid,
            size = file.length(),
            uploadUrl = response.upload.url,
            uploadMethod = response.upload.method,
            uploadHeaders = encodeHeaders(response.upload.headers),
            uploadExpiresAt = Converters.isoToEpochMillis(response.expiresAt),
            uploadState = MediaUploadState.PRESIGNED,
            lastError = null,
            updatedAt = System.currentTimeMillis(),
        )
        db.mediaDao().upsert(updated)
        return updated
    }

    private suspend fun putBytes(item: MediaEntity, file: File): MediaEntity {
        val url = checkNotNull(item.uploadUrl) { "presigned without an upload url" }
        api.withRetry {
            api.mediaUpload(
                MediaUploadTarget(
                    url = url,
                    method = item.uploadMethod,
                    headers = decodeHeaders(item.uploadHeaders),
                ),
                file,
            )
        }
        // Only the state changes, and the presign fields stay on the row.
        val updated = item.copy(
            uploadState = MediaUploadState.UPLOADED,
            lastError = null,
            updatedAt = System.currentTimeMillis(),
        )
        db.mediaDao().upsert(updated)
        return updated
    }

    private suspend fun confirm(item: MediaEntity, file: File): MediaEntity {
        val uuid = checkNotNull(item.mediaUuid) { "uploaded without a media uuid" }
        // The hash is worked out on the IO dispatcher before the confirm call, so the same value
        // is sent and saved.
        val checksum = sha256(file)
        val response = api.withRetry {
            api.mediaConfirm(
                MediaConfirmRequest(
                    mediaUuid = uuid,
                    sha256 = checksum,
                    width = item.width,
                    height = item.height,
                ),
            )
        }
        // A non-null value from the server replaces the local one, otherwise the local value is
        // kept. nextAttemptAt is cleared so no retry stays scheduled.
        val updated = item.copy(
            sha256 = checksum,
            width = response.width ?: item.width,
            height = response.height ?: item.height,
            url = response.url ?: item.url,
            thumbUrl = response.thumbUrl ?: item.thumbUrl,
            uploadState = MediaUploadState.CONFIRMED,
            lastError = null,
            nextAttemptAt = null,
            updatedAt = System.currentTimeMillis(),
        )
        db.mediaDao().upsert(updated)
        return updated
    }

    private suspend fun markFailed(item: MediaEntity, reason: String, permanent: Boolean) {
        // The new count is both saved and passed to delayFor, so the backoff is based on the
        // number of failures so far.
        val attempts = item.attempts + 1
        db.mediaDao().setUploadState(
            localId = item.localId,
            state = MediaUploadState.FAILED,
            attempts = attempts,
            error = reason,
            nextAttemptAt = if (permanent) null else System.currentTimeMillis() + ApiConfig.Backoff.delayFor(attempts),
        )
    }

    private fun encodeHeaders(headers: Map<String, String>): String =
        Converters.json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            headers,
        )

    /**
     * A null value and unparsable JSON both give an empty map, so the upload goes ahead with no
     * extra headers instead of failing.
     */
    private fun decodeHeaders(raw: String?): Map<String, String> {
        if (raw == null) return emptyMap()
        return runCatching {
            Converters.json.decodeFromString(
                MapSerializer(String.serializer(), String.serializer()),
                raw,
            )
        }.getOrNull() ?: emptyMap()
    }

    /** SHA-256 of the captured bytes, sent with the confirm call. */
    private suspend fun sha256(file: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            // read returns -1 at the end of the stream; a result of 0 also stops the loop.
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, and a negative byte is formatted as unsigned
        // (-1 gives "ff"), so 32 bytes give a 64-character string.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "MediaUploader"
    }
}
