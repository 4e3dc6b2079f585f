package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonElement

/**
 * Schema-level settings: submit gating ([gps], [duplicateCheck]), the layout (single/paged), and the
 * raw [extras].
 */
data class FormSettings(
    val submitLabel: String = "Save lead",
    val showProgress: Boolean = true,
    val layout: String = FormSchema.LAYOUT_SINGLE,
    val themePrimary: String? = null,
    val themeLogo: String? = null,
    val gps: GpsSettings = GpsSettings(),
    val duplicateCheck: DuplicateCheck = DuplicateCheck(),
    val consent: ConsentSettings = ConsentSettings(),
    val successMessage: String? = null,
    val categoryRouting: CategoryRouting? = null,
    /** Additional raw settings, kept so nothing is lost. */
    val extras: Map<String, JsonElement> = emptyMap(),
)
