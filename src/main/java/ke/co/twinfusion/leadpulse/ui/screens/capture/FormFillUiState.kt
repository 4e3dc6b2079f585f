package ke.co.twinfusion.leadpulse.ui.screens.capture

import ke.co.twinfusion.leadpulse.domain.form.FormEngine
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormPage
import ke.co.twinfusion.leadpulse.domain.form.FormSchema
import ke.co.twinfusion.leadpulse.domain.form.LogicOutcome
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import kotlinx.serialization.json.JsonElement

/**
 * Immutable UI snapshot. Derived views (visible pages, progress) are computed
 * from here so they can never drift out of sync with the answers.
 */
data class FormFillUiState(
    val loading: Boolean = true,

    // Content
    val form: FormDefinition? = null,
    val schema: FormSchema = FormSchema.EMPTY,

    // Answers
    val values: Map<String, JsonElement> = emptyMap(),
    val outcome: LogicOutcome = LogicOutcome.NONE,

    // Validation
    val errors: Map<String, String> = emptyMap(),
    val formErrors: List<String> = emptyList(),
    val showErrors: Boolean = false,

    // Navigation
    val pageIndex: Int = 0,
    val moreDetailsExpanded: Boolean = false,
    val geo: GeoPoint? = null,

    // In-flight capture state
    val locating: Boolean = false,
    val hasLocationPermission: Boolean = false,
    val locatingFieldKey: String? = null,
    val consent: Boolean = false,

    // Media
    val media: Map<String, MediaItem> = emptyMap(),

    // Recording
    val recording: Boolean = false,
    val recordingSeconds: Int = 0,

    // Submission
    val submitting: Boolean = false,
    val errorMessage: String? = null,
    val savedLeadKey: String? = null,
    val duplicates: List<Lead> = emptyList(),
) {
    /** Pages visible under the current logic outcome. */
    val visiblePages: List<FormPage>
        get() = FormEngine.visiblePages(schema, outcome)

    /**
     * Null when pageIndex falls outside the visible pages, for example after a logic change hides
     * pages, or while the schema is still empty.
     */
    val currentPage: FormPage?
        get() = visiblePages.getOrNull(pageIndex)

    /**
     * Uses >= rather than == so an index past the end still counts as last. With three visible
     * pages, lastIndex is 2, so pageIndex 2 is last. With no visible pages, lastIndex is -1, so
     * even pageIndex 0 counts as last.
     */
    val isLastPage: Boolean get() = pageIndex >= visiblePages.lastIndex
    /**
     * Treats any index at or below zero as first.
     */
    val isFirstPage: Boolean get() = pageIndex <= 0
    /**
     * Recomputed from visiblePages on every read, so it follows logic changes.
     */
    val progress: Float get() = FormEngine.progress(visiblePages, pageIndex)

    /** Convenience: error text for a field, shown only after a validation attempt. */
    fun errorFor(field: FormField): String? =
        if (showErrors) errors[field.key] else null
}
