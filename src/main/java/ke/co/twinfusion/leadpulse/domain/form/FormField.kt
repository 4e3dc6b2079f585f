package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormFieldType
import kotlinx.serialization.json.JsonElement

/**
 * A fully resolved field, ready to render: the canonical `type`, the [props] bag,
 * options + provider, help, default, validation, layout and repeater children.
 */
data class FormField(
    val key: String,
    /** Canonical (normalised) type — safe to switch on. */
    val type: String,
    /** The raw `field_type` the back end sent. */
    val rawType: String,
    /** Human-friendly label. */
    val label: String = "",
    val placeholder: String? = null,
    val help: String? = null,
    /** Untyped default value. */
    val default: JsonElement? = null,
    val required: Boolean = false,
    /** "full" | "half" | "third". */
    val width: String = WIDTH_FULL,
    val validation: FieldValidation = FieldValidation(),
    val options: List<FieldOption> = emptyList(),
    val optionsSource: OptionsSource? = null,
    /** The catch-all settings/props bag — type-specific toggles live here. */
    val props: Map<String, JsonElement> = emptyMap(),
    val alwaysHidden: Boolean = false,
    val readonly: Boolean = false,
    val listColumn: Boolean = false,
    val searchable: Boolean = false,
    /** Child fields of a repeater. */
    val children: List<FormField> = emptyList(),
    /** Owning page key. */
    val pageId: String = ""
) {
    /** True when a non-blank [rawType] is not one of the known field types. */
    val isUnknownType: Boolean get() = rawType.isNotBlank() && rawType !in FormFieldType.ALL

    val isDecorative: Boolean get() = type == "section" || type == "divider" || type == "html"
    /**
     * Hidden by either the canonical type or the explicit [alwaysHidden] flag.
     */
    val isSilent: Boolean get() = type == "hidden" || alwaysHidden
    val isMedia: Boolean get() = type == "photo" || type == "signature" || type == "audio" || type == "file"
    /**
     * This is a subset of [isMedia]. Signature and audio stay single-valued, so they are not
     * counted by [holdsList].
     */
    val isMultiMedia: Boolean get() = type == "photo" || type == "file"
    /** A comma/array answer (multi_select, checkbox group, multi photo/file, repeater rows). */
    val holdsList: Boolean get() = type == "multi_select" || type == "checkbox" || isMultiMedia || type == "repeater"
    val isNumeric: Boolean get() = type == "number" || type == "currency" || type == "slider" || type == "rating"

    fun prop(name: String): JsonElement? = props[name]
    fun propString(name: String): String? = FormJson.string(props[name])
    /**
     * The fallback applies whenever FormJson yields null, which includes a key absent from
     * [props].
     */
    fun propBool(name: String, fallback: Boolean = false): Boolean = FormJson.boolean(props[name]) ?: fallback
    fun propInt(name: String, fallback: Int): Int = FormJson.int(props[name]) ?: fallback
    fun propDouble(name: String, fallback: Double): Double = FormJson.double(props[name]) ?: fallback

    /** variant=buttons selector. */
    val isButtonVariant: Boolean get() = propString("variant").equals("buttons", true)
    /**
     * A missing or null `size` prop compares as not equal, so this is false. The match ignores
     * case, so "LARGE" also counts.
     */
    val isLarge: Boolean get() = propString("size").equals("large", true)
    val allowsManualArea: Boolean get() = propBool("manual_area", false)
    /**
     * Falls back to "Area" only when the prop string resolves to null.
     */
    val areaLabel: String get() = propString("area_label") ?: "Area"

    /** Resolve an option value to its display label, falling back to the raw value. */
    fun optionLabel(value: String?): String = option(value)?.label ?: value.orEmpty()
    /**
     * A null value always gives null. With duplicate option values, the first match in list order
     * wins.
     */
    fun option(value: String?): FieldOption? = value?.let { v -> options.find { it.value == v } }

    companion object {
        const val WIDTH_FULL = "full"
        const val WIDTH_HALF = "half"
        const val WIDTH_THIRD = "third"
    }
}
