package ke.co.twinfusion.leadpulse.domain.form

/**
 * One step of a multi-step (wizard) form.
 */
data class FormPage(
    val id: String,
    val title: String = "",
    val description: String? = null,
    val fields: List<FormField> = emptyList(),
)
