package ke.co.twinfusion.leadpulse.ui.state

/**
 * One filled-in custom field.
 */
data class CustomFieldValue(
    val key: String,
    val label: String,
    val displayValue: String,
    val type: String? = null,
)
