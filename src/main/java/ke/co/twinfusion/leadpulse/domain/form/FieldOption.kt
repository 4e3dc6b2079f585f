package ke.co.twinfusion.leadpulse.domain.form

/** One option of a choice field. [label] defaults to [value]; [color] is optional. */
data class FieldOption(
    val value: String,
    val label: String = value,
    val color: String? = null,
)
