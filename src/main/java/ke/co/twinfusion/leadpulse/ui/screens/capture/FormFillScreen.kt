package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ke.co.twinfusion.leadpulse.domain.form.FormEngine
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.ui.components.AppPermission
import ke.co.twinfusion.leadpulse.ui.components.rememberPermissionGate
import ke.co.twinfusion.leadpulse.ui.components.fields.FieldActions
import ke.co.twinfusion.leadpulse.ui.components.fields.FieldEnvironment
import ke.co.twinfusion.leadpulse.ui.components.fields.FieldRenderState
import ke.co.twinfusion.leadpulse.ui.components.fields.GpsChip
import ke.co.twinfusion.leadpulse.ui.components.fields.MediaRequest
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Fills one form: the picked form's pages (or one list for single-page layouts), the GPS chip,
 * consent and form-level errors on the last step, the duplicate prompt, and submit. Media
 * requests from the fields go to the camera, pickers, recorder or signature writer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormFillScreen(
    formId: Long,
    deps: CaptureDependencies,
    onDone: (leadKey: String) -> Unit,
    onCancel: () -> Unit,
    deviceId: String? = null,
    assignedAgentId: Long? = null,
) {
    val vm: FormFillViewModel = viewModel(
        key = "form-fill-$formId",
        factory = FormFillViewModel.Factory(
            formId = formId,
            capturePort = deps.capturePort,
            mediaPort = deps.mediaPort,
            locationPort = deps.locationPort,
            mediaController = deps.mediaController,
            deviceId = deviceId,
            assignedTo = assignedAgentId,
        ),
    )
    val state by vm.state.collectAsState()
    val controller = deps.mediaController

    LaunchedEffect(state.savedLeadKey) { state.savedLeadKey?.let(onDone) }
    BackHandler { if (!vm.onBack()) onCancel() }

    // Camera: a target file is prepared, recorded against the field, then handed to the camera.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> vm.onPhotoCaptured(ok) }
    fun launchCamera(field: FormField) {
        val target = controller.newCameraTarget() ?: return
        vm.beginMediaCapture(field, target)
        camera.launch(target.uri)
    }
    var cameraField by remember { mutableStateOf<FormField?>(null) }
    val cameraGate = rememberPermissionGate(AppPermission.Camera) { granted ->
        cameraField?.let { if (granted) launchCamera(it) }
        cameraField = null
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val field = vm.pendingMediaField
        val imported = uri?.let { controller.importFile(it) }
        if (field == null || imported == null) {
            vm.cancelMediaCapture()
        } else {
            vm.onFileImported(field, imported, if (imported.mime.startsWith("image/") && field.type == "photo") "photo" else "file")
        }
    }
    var audioField by remember { mutableStateOf<FormField?>(null) }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        audioField?.let { vm.startAudio(it) }
        audioField = null
    }
    val locationGate = rememberPermissionGate(AppPermission.Location) { granted -> vm.onLocationPermissionResult(granted) }
    var pinning by remember { mutableStateOf(false) }

    // Built each composition, so the callbacks read the gates' current grants.
    val actions = FieldActions(
        onChange = vm::onValueChange,
        onMedia = { field, request ->
            when (request) {
                MediaRequest.Camera -> if (cameraGate.granted) launchCamera(field) else {
                    cameraField = field
                    cameraGate.ask()
                }
                MediaRequest.Gallery -> { vm.beginMediaCapture(field); picker.launch("image/*") }
                MediaRequest.Document -> { vm.beginMediaCapture(field); picker.launch("*/*") }
                MediaRequest.AudioStart -> {
                    audioField = field
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                MediaRequest.AudioStop -> vm.stopAudio(field)
                is MediaRequest.Signature -> vm.onSignatureDrawn(field, request.bitmap)
            }
        },
        onRemoveMedia = vm::removeMedia,
        onRetryMedia = vm::retryMedia,
        onCaptureLocation = { field ->
            if (vm.state.value.hasLocationPermission) vm.captureFieldLocation(field) else locationGate.ask()
        },
        onManualLocation = vm::setFieldLocation,
    )
    val schema = state.schema
    val environment = FieldEnvironment(
        media = state.media,
        capturingLocation = state.locating,
        allowManualPin = schema.settings.gps.allowManualPin,
        recordingAudio = state.recording,
        recordingSeconds = state.recordingSeconds,
    )
    val paged = schema.isPaged
    val lastStep = !paged || state.isLastPage

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.form?.name ?: "Capture") },
                navigationIcon = {
                    IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, contentDescription = "Cancel") }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(Spacing.gutter),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    if (paged && !state.isFirstPage) {
                        OutlinedButton(onClick = { vm.onBack() }, modifier = Modifier.weight(1f)) { Text("Back") }
                    }
                    Button(
                        onClick = { if (lastStep) vm.submit() else vm.onNext() },
                        enabled = !state.loading && !state.submitting,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(if (lastStep) schema.settings.submitLabel else "Next")
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(Spacing.gutter),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            if (paged && schema.settings.showProgress) {
                item { LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth()) }
            }
            if (schema.settings.gps.capture) {
                item {
                    GpsChip(
                        point = state.geo,
                        settings = schema.settings.gps,
                        searching = state.locating,
                        hasPermission = state.hasLocationPermission,
                        onRetry = { if (state.hasLocationPermission) vm.refreshLocation() else locationGate.ask() },
                        onManualPin = { pinning = true },
                    )
                }
            }
            val pages = if (paged) listOfNotNull(state.currentPage) else state.visiblePages
            if (paged) {
                pages.forEach { page ->
                    val fields = FormEngine.visibleFields(page, state.outcome)
                    item { FormTitleItem(page)(this) }
                    items(
                        fields.size,
                        key = ItemKeyLambda({ (it as FormField).key }, fields),
                        contentType = ItemContentTypeLambda(DefaultContentTypeLambda, fields),
                    ) { ItemRenderer(fields, state, environment, actions)(this, it) }
                }
            } else {
                // Single layout: the first page always, the rest behind "More details".
                pages.forEachIndexed { index, page ->
                    if (index == 1) {
                        item {
                            TextButton(onClick = vm::toggleMoreDetails) {
                                Text(if (state.moreDetailsExpanded) "Hide more details" else "More details")
                            }
                        }
                    }
                    if (index == 0 || state.moreDetailsExpanded) {
                        val fields = FormEngine.visibleFields(page, state.outcome)
                        if (index > 0) item { FormTitleItem(page)(this) }
                        items(
                            fields.size,
                            key = NestedItemKeyLambda({ (it as FormField).key }, fields),
                            contentType = NestedItemContentTypeLambda(NestedDefaultContentTypeLambda, fields),
                        ) { NestedItemRenderer(fields, state, environment, actions)(this, it) }
                    }
                }
            }
            if (lastStep && schema.settings.consent.enabled) {
                item { ConsentItem(schema, state, vm::onConsentChange)(this) }
            }
            if (state.showErrors && state.formErrors.isNotEmpty()) {
                item { ErrorPanelItem(state)(this) }
            }
            state.errorMessage?.let { message ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(message, color = BrandColors.red, modifier = Modifier.weight(1f))
                        TextButton(onClick = vm::dismissError) { Text("OK") }
                    }
                }
            }
        }
    }

    if (state.duplicates.isNotEmpty()) {
        val blocking = schema.settings.duplicateCheck.isBlocking
        AlertDialog(
            onDismissRequest = vm::dismissDuplicates,
            title = { Text("Possible duplicate") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.tiny)) {
                    Text("These leads already have the same details:")
                    state.duplicates.forEach { lead -> Text("• ${lead.name} ${lead.phone.orEmpty()}") }
                }
            },
            confirmButton = {
                if (!blocking) {
                    TextButton(onClick = { vm.dismissDuplicates(); vm.submit() }) { Text("Save anyway") }
                }
            },
            dismissButton = { TextButton(onClick = vm::dismissDuplicates) { Text("Review") } },
        )
    }
    if (pinning) {
        ManualPinDialog(
            onPin = { lat, lng -> vm.setManualPin(lat, lng); pinning = false },
            onDismiss = { pinning = false },
        )
    }
}

/** Lat/lng entry for a manual pin when no fix arrives. */
@Composable
private fun ManualPinDialog(onPin: (Double, Double) -> Unit, onDismiss: () -> Unit) {
    var lat by remember { mutableStateOf("") }
    var lng by remember { mutableStateOf("") }
    val point = lat.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } to lng.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Drop a pin") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
                OutlinedTextField(lat, { lat = it }, label = { Text("Latitude") }, singleLine = true)
                OutlinedTextField(lng, { lng = it }, label = { Text("Longitude") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onPin(point.first!!, point.second!!) },
                enabled = point.first != null && point.second != null,
            ) { Text("Pin") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The consent checkbox with the form's wording; required consent is marked. */
@Composable
fun ConsentRow(text: String, required: Boolean, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            text = text.ifBlank { "The contact agrees to be contacted." } + if (required) " *" else "",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Form-level validation messages (GPS, consent, …) in one panel. */
@Composable
fun FormErrorPanel(errors: List<String>) {
    if (errors.isEmpty()) return
    Surface(color = BrandColors.red.copy(alpha = 0.08f), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(Spacing.medium), verticalArrangement = Arrangement.spacedBy(Spacing.tiny)) {
            errors.forEach { Text(it, color = BrandColors.red, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** A field's value, error, required flag and interactivity under the current form state. */
fun renderStateOf(field: FormField, state: FormFillUiState): FieldRenderState = FieldRenderState(
    value = state.values[field.key],
    error = state.errorFor(field),
    required = state.outcome.isFieldRequired(field),
    enabled = !field.readonly && !state.submitting,
)
