/*
 * Runs one form-filling session for a screen and publishes everything the screen shows as a single
 * FormFillUiState flow. Three collectors started in init feed it the form definition, the attached
 * media and location fixes. Every value edit goes through applyValues, which re-resolves the
 * values with FormEngine, clamps the page index and revalidates. Location and media captures also
 * end in onValueChange, so coordinates and media client ids are validated like typed values.
 * Camera capture needs beginMediaCapture before onPhotoCaptured. submit revalidates, may check for
 * duplicates, then builds and persists a CapturedSubmission.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.time.Instant
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.domain.form.CapturedSubmission
import ke.co.twinfusion.leadpulse.domain.form.FormCapturePort
import ke.co.twinfusion.leadpulse.domain.form.FormDuplicateCheck
import ke.co.twinfusion.leadpulse.domain.form.FormEngine
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.domain.form.FormLocationPort
import ke.co.twinfusion.leadpulse.domain.form.FormMapper
import ke.co.twinfusion.leadpulse.domain.form.FormMediaPort
import ke.co.twinfusion.leadpulse.domain.form.MediaAttachRequest
import ke.co.twinfusion.leadpulse.domain.form.ResolvedForm
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Drives a single form fill: observes the form definition, attached media and
 * device location through the injected ports, keeps the values resolved and
 * validated, and builds and persists the submission.
 */
class FormFillViewModel(
    private val formId: Long,
    private val capturePort: FormCapturePort,
    private val mediaPort: FormMediaPort,
    private val locationPort: FormLocationPort,
    private val mediaController: MediaCaptureController,
    /** The capturing device + assignee, stamped into the submission. */
    private val deviceId: String? = null,
    private val assignedTo: Long? = null,
    /** The uuid of an existing lead, passed through to the built submission. */
    private val existingLeadUuid: String? = null,
) : ViewModel() {

    /**
     * Private scope, cancelled by hand in onCleared; SupervisorJob keeps one failing collector or
     * attach job from cancelling the others, and Main.immediate keeps state writes on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Every mutation goes through update, so the collectors and launched jobs each change only the
     * fields they copy.
     */
    private val _state = MutableStateFlow(FormFillUiState())
    val state: StateFlow<FormFillUiState> = _state.asStateFlow()

    /**
     * Set by the first non-null form, so initialValues runs only once per view model and later
     * emissions keep what the agent typed.
     */
    private var seeded = false
    /**
     * Set by dismissDuplicates; while true, submit skips the duplicate lookup. Any value change
     * clears it again.
     */
    private var duplicatesAcknowledged = false
    /** The media field/target awaiting its capture result. */
    var pendingMediaField: FormField? = null
        /**
         * Written by beginMediaCapture and startAudio, and cleared by every capture result or
         * cancel path.
         */
        private set
    /**
     * Holds the file the camera writes into; it is deleted when the capture is cancelled or fails.
     */
    private var pendingCameraTarget: CaptureTarget? = null
    /**
     * One-second ticker for the recording timer. It is cancelled in stopAudio, before a new
     * recording starts, and in onCleared.
     */
    private var recordingJob: Job? = null

    init {
        // A null emission means the form is still loading; see onFormLoaded.
        scope.launch {
            capturePort.observeForm(formId).collect { form -> onFormLoaded(form) }
        }
        scope.launch {
            mediaPort.observe().collect { items ->
                _state.update { it.copy(media = items) }
            }
        }
        scope.launch {
            locationPort.observe().collect { fix -> onFix(fix) }
        }
        // Permission is read once here; later changes arrive only through
        // onLocationPermissionResult.
        _state.update { it.copy(hasLocationPermission = locationPort.hasPermission) }
        // Started after the collectors are launched, so the first fix reaches onFix.
        locationPort.start()
    }

    private fun onFormLoaded(form: FormDefinition?) {
        // schemaOf is handed the nullable form directly, so a schema is built on every emission,
        // including the loading one.
        val schema = FormEngine.schemaOf(form)
        // Seed initial values once — later emissions keep the in-progress values.
        val seededValues = if (!seeded && form != null) {
            // Seeding uses whatever geo is known at that moment. If no fix has arrived yet, onFix
            // later fills the geolocation fields that still lack coordinates.
            seeded = true
            FormEngine.initialValues(schema, geo = _state.value.geo)
        } else {
            _state.value.values
        }
        // Resolve runs on every emission, so a changed definition is re-applied to the kept
        // values.
        val resolved = FormEngine.resolve(schema, seededValues)
        _state.update { s ->
            s.copy(
                loading = form == null,
                form = form,
                schema = schema,
                values = resolved.values,
                outcome = resolved.outcome,
            )
        }
        revalidate()
    }

    private fun onFix(fix: GeoPoint?) {
        // A null fix clears only the device location; field values keep their earlier coordinates.
        if (fix == null) {
            _state.update { it.copy(geo = null) }
            return
        }
        // A fix fills every geolocation field that has no coordinates and wasn't
        // pinned manually, and becomes the current device location.
        val st = _state.value
        var values = st.values
        for (field in st.schema.fields.filter { it.type == "geolocation" }) {
            val existing = values[field.key]
            // A field counts as pinned if its value already has a numeric lat or was marked
            // manual. A value holding only an address is overwritten, but its address text is
            // carried into the new value.
            val hasPin = FormJson.double(FormJson.get(existing, "lat")) != null ||
                FormJson.string(FormJson.get(existing, "source")) == "manual"
            if (!hasPin) {
                val address = FormJson.string(FormJson.get(existing, "address"))
                values = values + (field.key to FormMapper.fromGeoPoint(fix, address))
            }
        }
        // The transform runs inside the same state update, so the new geo and the cleared locating
        // flags land together with the new values.
        applyValues(values) { s -> s.copy(geo = fix, locating = false, locatingFieldKey = null) }
    }

    // ------------------------------------------------------------------
    // Fields + values
    // ------------------------------------------------------------------

    fun onValueChange(field: FormField, value: JsonElement?) {
        // A null or JsonNull value removes the key, so an emptied field is absent from the map
        // rather than stored as null.
        val updated = _state.value.values.toMutableMap()
        if (value == null || value == JsonNull) updated.remove(field.key) else updated[field.key] = value
        applyValues(updated) { it }
        // Cleared after applyValues, so any edit forces a fresh duplicate lookup on the next
        // submit.
        duplicatesAcknowledged = false // a changed value re-arms the duplicate probe
    }

    private fun applyValues(values: Map<String, JsonElement>, transform: (FormFillUiState) -> FormFillUiState) {
        val schema = _state.value.schema
        val resolved = FormEngine.resolve(schema, values)
        _state.update { s ->
            val next = s.copy(values = resolved.values, outcome = resolved.outcome)
            val visible = FormEngine.visiblePages(schema, resolved.outcome)
            // Visibility rules can hide pages, so the index is clamped. Example: with four visible
            // pages at index 3, hiding one leaves three pages and the index becomes 2. With no
            // visible pages the index becomes 0.
            transform(next.copy(pageIndex = next.pageIndex.coerceIn(0, (visible.size - 1).coerceAtLeast(0))))
        }
        revalidate()
    }

    /**
     * Recomputes the field and form error maps from the current values,
     * outcome, location, consent and media.
     */
    private fun revalidate() {
        val st = _state.value
        // Validation also takes geo, consent and media, so each of those changes must be followed
        // by revalidate.
        val result = FormEngine.validate(st.schema, ResolvedForm(st.values, st.outcome), st.geo, st.consent, st.media)
        _state.update { s -> s.copy(errors = result.errors, formErrors = result.formErrors) }
    }

    fun onConsentChange(granted: Boolean) {
        _state.update { it.copy(consent = granted) }
        revalidate()
    }

    fun toggleMoreDetails() = _state.update { it.copy(moreDetailsExpanded = !it.moreDetailsExpanded) }

    // ------------------------------------------------------------------
    // Pages
    // ------------------------------------------------------------------

    /** Advance a step; returns false (and flags errors) when the step isn't complete. */
    fun onNext(): Boolean {
        val st = _state.value
        // Returns false when no current page can be resolved.
        val page = st.currentPage ?: return false
        // Only errors on fields visible under the current outcome block the step; errors on hidden
        // fields and on other pages are ignored here.
        val stepErrors = page.fields.filter { st.outcome.isFieldVisible(it) }.mapNotNull { st.errors[it.key] }
        if (stepErrors.isNotEmpty()) {
            _state.update { it.copy(showErrors = true) }
            return false
        }
        // A jump target that is not among the visible pages gives null, and the step falls back to
        // the next page.
        val jump = st.outcome.jumpToPage?.let { target ->
            st.visiblePages.indexOfFirst { p -> p.id == target }.takeIf { it >= 0 }
        }
        val nextIndex = jump ?: (st.pageIndex + 1)
        _state.update {
            val s = it.copy(showErrors = false)
            // Example: on the last of three pages, index 2 plus 1 is clamped back to 2, and the
            // method still returns true.
            s.copy(pageIndex = nextIndex.coerceIn(0, s.visiblePages.lastIndex.coerceAtLeast(0)))
        }
        return true
    }

    fun onBack(): Boolean {
        // On the first page it returns false and changes no state.
        if (_state.value.isFirstPage) return false
        _state.update { it.copy(pageIndex = it.pageIndex - 1, showErrors = false) }
        return true
    }

    fun goToPage(index: Int) = _state.update {
        // Moves without checking errors, clamped to the visible pages.
        it.copy(pageIndex = index.coerceIn(0, it.visiblePages.lastIndex.coerceAtLeast(0)))
    }

    // ------------------------------------------------------------------
    // Location
    // ------------------------------------------------------------------

    fun onLocationPermissionResult(granted: Boolean) {
        _state.update { it.copy(hasLocationPermission = granted) }
        if (granted) {
            // Restarts the port and asks for a fresh fix at once.
            locationPort.start()
            refreshLocation()
        }
    }

    fun refreshLocation() {
        // Guard against overlapping refreshes while one is in flight.
        if (_state.value.locating) return
        _state.update { it.copy(locating = true) }
        scope.launch {
            // A null refresh result leaves geo unchanged, unlike a null from the observed stream,
            // which clears it.
            val fix = locationPort.refresh()
            _state.update { it.copy(locating = false) }
            if (fix != null) onFix(fix)
        }
    }

    fun captureFieldLocation(field: FormField) {
        _state.update { it.copy(locating = true, locatingFieldKey = field.key) }
        scope.launch {
            // Falls back to the last known device location when the refresh gives nothing.
            val fix = locationPort.refresh() ?: _state.value.geo
            val address = FormJson.string(FormJson.get(_state.value.values[field.key], "address"))
            // Overwrites the field even if it held a manual pin, because the agent asked for this
            // field explicitly.
            if (fix != null) onValueChange(field, FormMapper.fromGeoPoint(fix, address))
            // Keeps the old geo when both the refresh and the fallback are null.
            _state.update { it.copy(locating = false, locatingFieldKey = null, geo = fix ?: it.geo) }
        }
    }

    fun setFieldLocation(field: FormField, lat: Double, lng: Double) {
        // The existing address text is kept when the coordinates are replaced.
        val address = FormJson.string(FormJson.get(_state.value.values[field.key], "address"))
        val point = GeoPoint(
            lat,
            lng,
            null,
            source = "manual",
            capturedAt = Instant.now().toString(),
            addressText = address,
        )
        // The manual source makes onFix leave this field alone on later fixes.
        onValueChange(field, FormMapper.fromGeoPoint(point, address))
    }

    fun setManualPin(lat: Double, lng: Double) {
        // Sets the device-level location, not any field value. It revalidates because validation
        // reads geo.
        locationPort.setManual(lat, lng, null)
        _state.update {
            it.copy(geo = GeoPoint(lat, lng, null, source = "manual", capturedAt = Instant.now().toString()))
        }
        revalidate()
    }

    // ------------------------------------------------------------------
    // Media
    // ------------------------------------------------------------------

    /** Camera launch: record what the agent is capturing into; the next
     *  camera result attaches it against [field]. */
    fun beginMediaCapture(field: FormField, target: CaptureTarget? = null) {
        // Only records intent; nothing is attached until onPhotoCaptured consumes these.
        pendingMediaField = field
        pendingCameraTarget = target
    }

    fun cancelMediaCapture() {
        // runCatching keeps a failed delete from throwing out of the cancel path.
        pendingCameraTarget?.file?.let { runCatching { it.delete() } }
        pendingMediaField = null
        pendingCameraTarget = null
    }

    /** Camera callback — the current fix is stamped into the photo's EXIF
     *  before it is attached. */
    fun onPhotoCaptured(success: Boolean) {
        val field = pendingMediaField
        val target = pendingCameraTarget
        // Pending state is cleared before any check, so a repeated callback cannot attach the same
        // capture twice.
        pendingMediaField = null
        pendingCameraTarget = null
        if (!success || field == null || target == null || !target.file.exists()) {
            // A failed or unmatched capture deletes its file, if one was ever targeted.
            runCatching { target?.file?.delete() }
            return
        }
        val geo = _state.value.geo
        // The location is stamped before the dimensions and length are read, so the recorded size
        // is that of the stamped file.
        mediaController.stampExifLocation(target.file, geo)
        val dimensions = mediaController.imageDimensions(target.file)
        val capturedAt = Instant.now().toString()
        attach(
            field,
            MediaAttachRequest(
                localPath = target.file.absolutePath,
                kind = "photo",
                mime = "image/jpeg",
                size = target.file.length(),
                width = dimensions?.first,
                height = dimensions?.second,
                formFieldKey = field.key,
                geo = geo,
                takenAt = capturedAt,
            ),
        )
    }

    /** Attaches an imported file; photos get the current fix stamped in. */
    fun onFileImported(field: FormField, imported: ImportedFile, kind: String) {
        val geo = _state.value.geo
        // Only photos get the location stamped and their dimensions read; other kinds go in with
        // no width or height.
        if (kind == "photo") mediaController.stampExifLocation(imported.file, geo)
        val dimensions = if (kind == "photo") mediaController.imageDimensions(imported.file) else null
        // Clears the pending field, but leaves any camera target untouched.
        pendingMediaField = null
        attach(
            field,
            MediaAttachRequest(
                localPath = imported.file.absolutePath,
                kind = kind,
                mime = imported.mime,
                size = imported.size,
                width = dimensions?.first,
                height = dimensions?.second,
                formFieldKey = field.key,
                geo = geo,
                takenAt = Instant.now().toString(),
            ),
        )
    }

    /** Signature pad commit — the drawn bitmap is written out and attached as a signature. */
    fun onSignatureDrawn(field: FormField, bitmap: Bitmap) {
        // If the signature cannot be written, nothing is attached and no error is shown.
        val stored = mediaController.writeSignature(bitmap) ?: return
        attach(
            field,
            MediaAttachRequest(
                localPath = stored.file.absolutePath,
                kind = "signature",
                mime = stored.mime,
                size = stored.size,
                width = bitmap.width,
                height = bitmap.height,
                formFieldKey = field.key,
                geo = _state.value.geo,
                takenAt = Instant.now().toString(),
            ),
        )
    }

    // ------------------------------------------------------------------
    // Audio
    // ------------------------------------------------------------------

    fun startAudio(field: FormField) {
        if (!mediaController.startRecording()) {
            // On failure the pending field is never set, so no recording is in progress.
            _state.update { it.copy(errorMessage = "The microphone is not available.") }
            return
        }
        pendingMediaField = field
        _state.update { it.copy(recording = true, recordingSeconds = 0) }
        // Cancels any earlier ticker so two timers never count at once.
        recordingJob?.cancel()
        recordingJob = scope.launch {
            while (true) {
                // Counts whole seconds from zero. Example: after three ticks, recordingSeconds
                // reads 3.
                delay(1000)
                _state.update { it.copy(recordingSeconds = it.recordingSeconds + 1) }
            }
        }
    }

    fun stopAudio(field: FormField) {
        recordingJob?.cancel()
        recordingJob = null
        val stored = mediaController.stopRecording()
        // Recording state is reset before the null check, so the screen leaves recording mode even
        // when no file came back.
        _state.update { it.copy(recording = false, recordingSeconds = 0) }
        pendingMediaField = null
        if (stored == null) return
        attach(
            field,
            MediaAttachRequest(
                localPath = stored.file.absolutePath,
                kind = "audio",
                mime = stored.mime,
                size = stored.size,
                formFieldKey = field.key,
                geo = _state.value.geo,
                takenAt = Instant.now().toString(),
            ),
        )
    }

    /** Detaches the media item and drops its client id from the field's value. */
    fun removeMedia(field: FormField, clientId: String) {
        // The detach runs on its own, while the value is updated at once.
        scope.launch { mediaPort.detach(clientId) }
        val current = _state.value.values[field.key]
        val remaining = if (field.isMultiMedia) {
            // Example: ["a","b"] minus "a" gives ["b"]. Removing the last id gives null, and
            // onValueChange then drops the key.
            FormJson.stringList(current).minus(clientId).let {
                if (it.isEmpty()) null else FormJson.ofList(it)
            }
        } else {
            // A single-media field is always cleared entirely.
            null
        }
        onValueChange(field, remaining)
    }

    fun retryMedia(clientId: String) {
        scope.launch { mediaPort.retry(clientId) }
    }

    private fun attach(field: FormField, request: MediaAttachRequest) {
        scope.launch {
            // The value is read only after attach returns, so two attaches to the same multi-media
            // field append to the latest list.
            val item = mediaPort.attach(request)
            // Writing the client id through the value path keeps validation in step.
            val current = _state.value.values[field.key]
            val next = if (field.isMultiMedia) {
                // Example: ["a"] plus new id "b" gives ["a","b"].
                FormJson.ofList(FormJson.stringList(current) + item.clientId)
            } else {
                // A single-media field is replaced by the new id.
                JsonPrimitive(item.clientId)
            }
            onValueChange(field, next)
        }
    }

    // ------------------------------------------------------------------
    // Duplicates + submit
    // ------------------------------------------------------------------

    fun dismissDuplicates() {
        duplicatesAcknowledged = true
        // Hides the duplicate list and marks the duplicates acknowledged, so the next submit goes
        // straight to saving.
        _state.update { it.copy(duplicates = emptyList()) }
    }

    fun dismissError() = _state.update { it.copy(errorMessage = null) }

    /**
     * Validates, probes for duplicates unless they were acknowledged, then
     * persists the submission through the capture port.
     */
    fun submit() {
        val st = _state.value
        // No submit while loading, without a form, or while a save is already in flight.
        if (st.loading) return
        val form = st.form ?: return
        if (st.submitting) return
        _state.update { it.copy(showErrors = true) }
        revalidate()
        // This snapshot is used for the whole save job, so edits made during the save do not
        // change what is saved.
        val fresh = _state.value
        if (fresh.errors.isNotEmpty() || fresh.formErrors.isNotEmpty()) {
            // Land the agent on the first step still holding an error.
            val firstPageWithError = fresh.errors.keys
                .mapNotNull { key -> fresh.schema.field(key)?.pageId }
                .firstOrNull()
            val index = fresh.visiblePages.indexOfFirst { it.id == firstPageWithError }
            if (index >= 0) _state.update { it.copy(pageIndex = index) }
            return
        }

        // This flag is what rejects a second submit at the guard above.
        _state.update { it.copy(submitting = true, errorMessage = null) }
        scope.launch {
            try {
                // An empty probe skips the duplicate lookup entirely.
                val probe = FormDuplicateCheck.probe(fresh.schema, fresh.values)
                if (probe.isNotEmpty() && !duplicatesAcknowledged) {
                    val found =
                        runCatching { capturePort.findDuplicates(probe) }.getOrElse { emptyList() }
                    if (found.isNotEmpty()) {
                        // Stops the save and shows the matches. A blocking setting also sets an
                        // error message. Either way the agent must dismiss the duplicates before a
                        // submit can save.
                        _state.update { it.copy(submitting = false, duplicates = found) }
                        if (fresh.schema.settings.duplicateCheck.isBlocking) {
                            _state.update {
                                it.copy(errorMessage = "A lead with these details already exists.")
                            }
                        }
                        return@launch
                    }
                }

                val submission = FormEngine.buildSubmission(
                    form = form,
                    schema = fresh.schema,
                    resolved = ResolvedForm(fresh.values, fresh.outcome),
                    geo = fresh.geo,
                    consentGiven = fresh.consent,
                    deviceId = deviceId,
                    assignedTo = assignedTo,
                    existingLeadUuid = existingLeadUuid,
                )
                // The port returns a Result. Success stores the lead key, which also keeps the
                // finally block from touching the state.
                capturePort
                    .submit(submission)
                    .onSuccess { leadKey ->
                        _state.update {
                            it.copy(submitting = false, savedLeadKey = leadKey)
                        }
                    }
                    .onFailure { throwable ->
                        _state.update {
                            it.copy(
                                submitting = false,
                                errorMessage = throwable.message
                                    ?: "Could not save this form to the device.",
                            )
                        }
                    }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a save
                // error.
                throw cancelled
            } catch (throwable: Exception) {
                // Any failure while building or persisting surfaces as an error message.
                _state.update {
                    // A blank or missing message falls back to text naming the exception class.
                    it.copy(
                        errorMessage =
                            throwable.message?.takeIf { message -> message.isNotBlank() }
                                ?: "Could not save this form to the device (${throwable::class.simpleName}).",
                    )
                }
            } finally {
                // Clears submitting on every path that saved nothing, including the catch above,
                // which does not clear it itself.
                if (_state.value.savedLeadKey == null) {
                    _state.update { it.copy(submitting = false) }
                }
            }
        }
    }

    /**
     * Builds the submission for the current state without persisting anything.
     */
    fun preview(): CapturedSubmission? {
        // Skips validation and the duplicate lookup. Returns null until the form has loaded.
        val st = _state.value
        val form = st.form ?: return null
        return FormEngine.buildSubmission(
            form = form,
            schema = st.schema,
            resolved = ResolvedForm(st.values, st.outcome),
            geo = st.geo,
            consentGiven = st.consent,
            deviceId = deviceId,
            assignedTo = assignedTo,
            existingLeadUuid = existingLeadUuid,
        )
    }

    override fun onCleared() {
        // Stops location updates and discards any unfinished recording before cancelling the
        // scope. Cancelling the scope ends the collectors and any pending attach or save.
        locationPort.stop()
        mediaController.discardRecording()
        recordingJob?.cancel()
        scope.cancel()
        super.onCleared()
    }

    /**
     * Passes its arguments through unchanged, so each view model it creates works on the same
     * ports and identifiers.
     */
    class Factory(
        private val formId: Long,
        private val capturePort: FormCapturePort,
        private val mediaPort: FormMediaPort,
        private val locationPort: FormLocationPort,
        private val mediaController: MediaCaptureController,
        private val deviceId: String? = null,
        private val assignedTo: Long? = null,
        private val existingLeadUuid: String? = null,
    ) : ViewModelProvider.Factory {
        /**
         * The cast holds only when the requested class is FormFillViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FormFillViewModel(
            formId = formId,
            capturePort = capturePort,
            mediaPort = mediaPort,
            locationPort = locationPort,
            mediaController = mediaController,
            deviceId = deviceId,
            assignedTo = assignedTo,
            existingLeadUuid = existingLeadUuid,
        ) as T
    }
}
