package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.domain.form.FieldOption
import ke.co.twinfusion.leadpulse.domain.form.FormField
import kotlinx.serialization.json.JsonElement

/**
 * The single entry point for rendering a configured [FormField].
 *
 * Dispatches on [FormField.type] to the matching public field composable, resolving
 * the field's options (static [FormField.options], or the [FieldEnvironment.dynamicOptions]
 * resolver for an attached options source) and plain state, and passing [FieldActions]
 * through to each control.
 *
 * Hidden fields render nothing. Any other type without a dedicated control falls back to
 * a plain [TextFieldControl]; fields flagged as an unknown type additionally show an
 * unknown-type note.
 *
 * @param field the configured field definition to render.
 * @param state plain, theme-free state for the field's value/error/required/enabled.
 * @param environment shared, theme-free runtime collaborators (options resolver, media
 *   state, geolocation/audio runtime state).
 * @param actions change/interaction callbacks passed to the controls.
 * @param modifier passed to the top-level container.
 */
@Composable
fun FormFieldRenderer(
    field: FormField,
    state: FieldRenderState,
    environment: FieldEnvironment,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // Options are resolved for every field, but only the dropdown, lookup, radio, checkbox and
    // multi-select controls use them.
    val resolvedOptions = resolveOptions(field, environment)
    // Full width is appended to the caller's modifier, so every field spans its parent whatever
    // modifier is passed.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Matching is on the exact type string, so any other spelling or case falls through to the
        // text input. "hidden" emits no control, but the column is still placed and the
        // unknown-type note can still show.
        when (field.type) {
            "dropdown" -> DropdownFieldControl(
                field = field,
                state = state,
                options = resolvedOptions,
                actions = actions,
            )
            "lookup" -> DropdownFieldControl(
                field = field,
                state = state,
                options = resolvedOptions,
                actions = actions,
            )
            "radio" -> RadioFieldControl(
                field = field,
                state = state,
                options = resolvedOptions,
                actions = actions,
            )
            "yes_no" -> YesNoFieldControl(field = field, state = state, actions = actions)
            "checkbox" -> CheckboxFieldControl(
                field = field,
                state = state,
                options = resolvedOptions,
                actions = actions,
            )
            "multi_select" -> MultiSelectFieldControl(
                field = field,
                state = state,
                options = resolvedOptions,
                actions = actions,
            )
            "date" -> DateFieldControl(field = field, state = state, actions = actions)
            "time" -> TimeFieldControl(field = field, state = state, actions = actions)
            "datetime" -> DateTimeFieldControl(field = field, state = state, actions = actions)
            "geolocation" -> GeolocationFieldControl(
                field = field,
                state = state,
                actions = actions,
                enabled = state.enabled,
                manualEntry = environment.allowManualPin,
            )
            "photo" -> PhotoFieldControl(
                field = field,
                state = state,
                media = environment.media,
                actions = actions,
            )
            "address" -> AddressFieldControl(field = field, state = state, actions = actions)
            "slider" -> SliderFieldControl(field = field, state = state, actions = actions)
            "rating" -> RatingFieldControl(field = field, state = state, actions = actions)
            "file" -> FileFieldControl(
                field = field,
                state = state,
                media = environment.media,
                actions = actions,
            )
            "signature" -> SignatureFieldControl(
                field = field,
                state = state,
                media = environment.media,
                actions = actions,
            )
            "audio" -> AudioFieldControl(
                field = field,
                state = state,
                media = environment.media,
                recording = environment.recordingAudio,
                elapsedSeconds = environment.recordingSeconds,
                actions = actions,
            )
            "repeater" -> RepeaterFieldControl(
                field = field,
                state = state,
                renderChild = { f: FormField, s: FieldRenderState, childChanged: (JsonElement?) -> Unit ->
                    // Child fields render through this renderer; their changes are routed
                    // to the repeater row's callback instead of the parent's onChange.
                    val childOnChange = remember(childChanged) {
                        { _: FormField, v: JsonElement? -> childChanged(v) }
                    }
                    FormFieldRenderer(
                        field = f,
                        state = s,
                        environment = environment,
                        actions = actions.copy(onChange = childOnChange),
                    )
                },
                onRowsChange = remember(field, actions) {
                    { value: JsonElement? -> actions.onChange(field, value) }
                },
            )
            "calculated" -> CalculatedFieldControl(field = field, state = state)
            "section" -> SectionFieldControl(field = field)
            "html" -> HtmlFieldControl(field = field)
            "divider" -> DividerFieldControl()
            "hidden" -> Unit
            else -> {
                // Any other type renders as a plain text input.
                TextFieldControl(field = field, state = state, actions = actions)
            }
        }
        // The note is added below whatever control the dispatch chose, so it depends only on the
        // flag, not on the type string; a flagged field whose type matches a control shows both.
        if (field.isUnknownType) {
            UnknownTypeNote(field)
        }
    }
}

/**
 * Resolves the option list for a (possibly dynamic) selection field: the dynamic
 * resolver output when an [FormField.optionsSource] is attached and the resolver yields a
 * non-empty result, otherwise the field's static [FormField.options].
 */
@Composable
private fun resolveOptions(field: FormField, environment: FieldEnvironment): List<FieldOption> {
    val source = field.optionsSource
    if (source != null) {
        // The resolver runs on every recomposition of this renderer, since nothing here remembers
        // its result.
        val dynamic = environment.dynamicOptions.invoke(source)
        // An empty dynamic result falls back to the static options rather than showing an empty
        // list, so a source that really has no entries still shows the static list.
        if (dynamic.isNotEmpty()) return dynamic
    }
    // Fields with no options source, or whose source resolves to nothing, get the static list,
    // which may itself be empty.
    return field.options
}
