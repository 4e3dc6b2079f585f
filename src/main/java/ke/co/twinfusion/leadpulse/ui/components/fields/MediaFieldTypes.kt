/*
 * Renders the media-backed form fields: photos, documents, a single voice note and a signature.
 * Each control reads the field's stored value as one or more media ids, looks each id up in the
 * media map, and draws whatever that map holds, with placeholders for ids that have no entry. Taps
 * never edit the value here; they go out through actions.onMedia with a MediaRequest,
 * onRemoveMedia or onRetryMedia, so the list only changes when the caller recomposes with new
 * state and media. UploadStateBadge turns each item's upload state into a labelled pip, and
 * humanSize and formatElapsed format the numbers shown in rows.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

/* Media field controls; every media request goes through [FieldActions]. */

/** Photo picker: camera and gallery buttons plus thumbnails of what was added. */
@Composable
fun PhotoFieldControl(
    field: FormField,
    state: FieldRenderState,
    media: Map<String, MediaItem>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // The order of ids in the value decides the thumbnail order; ids with no entry in media still
    // get a thumbnail, drawn as a placeholder.
    val ids = FormJson.stringList(state.value)
    val maxFiles = field.validation.maxFiles
    // With no maxFiles there is never a limit; with maxFiles 3 and three ids, atLimit is true and
    // both buttons disable. A maxFiles of 0 disables them even with no photos.
    val atLimit = maxFiles != null && ids.size >= maxFiles

    FieldScaffold(
        field = field,
        state = state,
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Buttons are enabled only when the field is enabled and below the limit, so
                // neither gate alone lets a request through.
                FilledTonalButton(
                    onClick = { actions.onMedia(field, MediaRequest.Camera) },
                    enabled = state.enabled && !atLimit,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f).heightIn(min = minTouchTarget),
                ) {
                    Icon(Icons.Outlined.CameraAlt, contentDescription = null)
                    Text("Camera", modifier = Modifier.padding(start = 8.dp))
                }
                OutlinedButton(
                    onClick = { actions.onMedia(field, MediaRequest.Gallery) },
                    enabled = state.enabled && !atLimit,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f).heightIn(min = minTouchTarget),
                ) {
                    Icon(Icons.Outlined.PhotoLibrary, contentDescription = null)
                    Text("Gallery", modifier = Modifier.padding(start = 8.dp))
                }
            }
            // The counter only appears when a limit exists, e.g. two ids with maxFiles 5 reads "2
            // of 5".
            if (maxFiles != null) {
                Text(
                    text = "${ids.size} of $maxFiles",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            if (ids.isNotEmpty()) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) {
                    // Using the id as the key keeps each thumbnail tied to its media item when
                    // another is removed; ids must be distinct, since LazyRow requires unique
                    // keys.
                    items(ids, key = { it }) { id ->
                        PhotoThumb(
                            item = media[id],
                            onRemove = { actions.onRemoveMedia(field, id) },
                            onRetry = { actions.onRetryMedia(id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one square thumbnail for a media item that may be null when the id is missing from the
 * map; a null item shows a generic image icon and the "Queued" badge, since its state is read as
 * null.
 */
@Composable
internal fun PhotoThumb(
    item: MediaItem?,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.size(96.dp)) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxSize(),
        ) {
            // A local file wins over a remote url, so a freshly captured photo keeps showing from
            // disk even once a url is known; with neither, the placeholder icon is used.
            when {
                item?.localPath != null -> AsyncImage(
                    model = File(item.localPath),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                item?.url != null -> AsyncImage(
                    model = item.url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Image, contentDescription = null)
                }
            }
        }
        // Declared after the Surface so the Box draws the badge on top of the image, pinned
        // bottom-left.
        UploadStateBadge(
            state = item?.state,
            onRetry = onRetry,
            modifier = Modifier.align(Alignment.BottomStart).padding(4.dp),
        )
        // The translucent black backing keeps the white close icon visible over light and dark
        // photos alike.
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(28.dp)
                .background(Color.Black.copy(alpha = 0.45f), MaterialTheme.shapes.small),
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Remove",
                tint = Color.White,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/** Document picker — list rows (filename, size, state) with remove/retry. */
@Composable
fun FileFieldControl(
    field: FormField,
    state: FieldRenderState,
    media: Map<String, MediaItem>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val ids = FormJson.stringList(state.value)
    val maxFiles = field.validation.maxFiles
    // Same limit rule as the photo control: maxFiles null means no limit, otherwise the add button
    // disables once the id count reaches it.
    val atLimit = maxFiles != null && ids.size >= maxFiles

    FieldScaffold(
        field = field,
        state = state,
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = { actions.onMedia(field, MediaRequest.Document) },
                enabled = state.enabled && !atLimit,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
            ) {
                Icon(Icons.Outlined.AttachFile, contentDescription = null)
                Text("Add document", modifier = Modifier.padding(start = 8.dp))
            }
            // Rows are composed eagerly with forEach rather than lazily, one per id in value
            // order, including ids that have no media entry.
            ids.forEach { id ->
                val item = media[id]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minTouchTarget)
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Description, contentDescription = null)
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        // The name is the last path segment of the local file, e.g.
                        // "/files/report.pdf" gives "report.pdf"; with no local path the raw id is
                        // shown instead.
                        Text(
                            text = (item?.localPath?.substringAfterLast('/') ?: id),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A missing item counts as size 0, which humanSize renders as a dash
                        // rather than "0 B".
                        Text(
                            text = humanSize(item?.size ?: 0),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    UploadStateBadge(
                        state = item?.state,
                        onRetry = { actions.onRetryMedia(id) },
                    )
                    IconButton(onClick = { actions.onRemoveMedia(field, id) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Remove")
                    }
                }
            }
        }
    }
}

/** Single voice note: record/stop button with a timer while recording, and a row for the saved note. */
@Composable
fun AudioFieldControl(
    field: FormField,
    state: FieldRenderState,
    media: Map<String, MediaItem>,
    recording: Boolean,
    elapsedSeconds: Int,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // The value holds at most one id; if it is not a string the id is empty, and everything below
    // depends only on whether media has an entry under it.
    val id = FormJson.string(state.value) ?: ""
    val item = media[id]

    FieldScaffold(
        field = field,
        state = state,
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // recording and elapsedSeconds come from the caller, so this control shows the
            // recorder's state without holding any of its own.
            if (recording) {
                // The stop button has no enabled gate, so a recording in progress can be stopped
                // even if the field has since been disabled.
                FilledTonalButton(
                    onClick = { actions.onMedia(field, MediaRequest.AudioStop) },
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                ) {
                    Icon(Icons.Outlined.FiberManualRecord, contentDescription = null, tint = BrandColors.red)
                    Text(
                        text = "Recording ${formatElapsed(elapsedSeconds)} — tap to stop",
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            } else {
                OutlinedButton(
                    onClick = { actions.onMedia(field, MediaRequest.AudioStart) },
                    enabled = state.enabled,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                ) {
                    Icon(Icons.Outlined.Mic, contentDescription = null)
                    Text(
                        text = if (item == null) "Record voice note" else "Re-record",
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // The saved-note row appears whenever the id resolves to an item, including while a
            // new recording is under way.
            if (item != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minTouchTarget)
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Mic, contentDescription = null)
                    Text(
                        text = "Voice note · ${humanSize(item.size)}",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                    )
                    UploadStateBadge(state = item.state, onRetry = { actions.onRetryMedia(id) })
                    IconButton(onClick = { actions.onRemoveMedia(field, id) }) {
                        Icon(Icons.Outlined.Close, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}

/** Signature: the pad until signed; then a preview with re-sign and delete actions. */
@Composable
fun SignatureFieldControl(
    field: FormField,
    state: FieldRenderState,
    media: Map<String, MediaItem>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val id = FormJson.string(state.value) ?: ""
    val item = media[id]
    // editing is remembered per field.key, so it resets to false if this slot starts rendering a
    // different field. It lets the user leave the preview for the pad without touching the stored
    // value.
    var editing by remember(field.key) { mutableStateOf(false) }

    FieldScaffold(
        field = field,
        state = state,
        modifier = modifier,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The preview shows only when a signature exists and the user has not asked to re-sign
            // or delete; every other case falls through to the pad.
            if (item != null && !editing) {
                // Signature on white regardless of theme.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                ) {
                    AsyncImage(
                        model = item.localPath?.let { File(it) } ?: item.url,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UploadStateBadge(state = item.state, onRetry = { actions.onRetryMedia(id) })
                    Box(Modifier.weight(1f))
                    // Re-sign only flips to the pad; the existing item is not removed here, so
                    // until a new signature is sent the value still points at the old one.
                    TextButton(onClick = { editing = true }) {
                        Icon(Icons.Outlined.Edit, contentDescription = null)
                        Text("Re-sign", modifier = Modifier.padding(start = 4.dp))
                    }
                    // Setting editing alongside the removal shows the pad at once, even before the
                    // caller drops the item from media; without it the preview would keep showing
                    // until that update arrived.
                    TextButton(onClick = {
                        actions.onRemoveMedia(field, id)
                        editing = true
                    }) {
                        Icon(Icons.Outlined.Delete, contentDescription = null)
                        Text("Delete", modifier = Modifier.padding(start = 4.dp))
                    }
                }
            } else {
                // After a bitmap is sent, editing is cleared so the preview returns as soon as the
                // value resolves to an item; if it does not yet, the pad stays.
                SignaturePad(
                    onSigned = { bmp ->
                        actions.onMedia(field, MediaRequest.Signature(bmp))
                        editing = false
                    },
                )
                // The hint only shows on a field that has never been signed, not while re-signing
                // or after a delete, where editing is true.
                if (item == null && !editing) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.Draw,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = "Signed on the device; uploaded with the next sync.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Upload-state pip, with a retry button when the upload failed. */
@Composable
fun UploadStateBadge(
    state: MediaUploadState?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null state is treated like LOCAL and shown as "Queued". PRESIGNED and UPLOADED both read
    // "Uploading", so only CONFIRMED counts as synced to the user.
    when (state) {
        null, MediaUploadState.LOCAL -> BadgeSurface("Queued", BrandColors.textMuted, modifier) {
            Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(12.dp))
        }
        MediaUploadState.PRESIGNED, MediaUploadState.UPLOADED -> BadgeSurface(
            "Uploading",
            BrandColors.teal,
            modifier,
        ) {
            Icon(Icons.Outlined.CloudUpload, contentDescription = null, modifier = Modifier.size(12.dp))
        }
        MediaUploadState.CONFIRMED -> BadgeSurface("Synced", BrandColors.green, modifier) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(12.dp))
        }
        // Only FAILED offers retry; here the caller's modifier goes on the surrounding Row so the
        // badge and its retry button are placed together.
        MediaUploadState.FAILED -> Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            BadgeSurface("Failed", BrandColors.red) {
                Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(12.dp))
            }
            IconButton(
                onClick = onRetry,
                modifier = Modifier.size(28.dp),
            ) {
                Icon(Icons.Outlined.Refresh, contentDescription = "Retry", modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Shared pip layout: a small surface tinted with the accent at 14% alpha, holding the caller's
 * icon and the label drawn in the full accent colour.
 */
@Composable
private fun BadgeSurface(
    text: String,
    accent: Color,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = accent.copy(alpha = 0.14f),
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Text(
                text = text,
                style = MaterialTheme.typography.labelSmall,
                color = accent,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * Sizes use 1024-based units and integer division, so values truncate: 1536 bytes gives "1 KB",
 * 1048575 gives "1023 KB" and 5000000 gives "4 MB". Zero or negative sizes give a dash.
 */
fun humanSize(bytes: Long): String = when {
    bytes <= 0 -> "—"
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "${bytes / (1024 * 1024)} MB"
}

/**
 * Formats seconds as minutes and zero-padded seconds: 125 gives "2:05" and 9 gives "0:09". Minutes
 * are not capped at an hour, so 3600 gives "60:00".
 */
fun formatElapsed(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "$m:${if (s < 10) "0$s" else "$s"}"
}
