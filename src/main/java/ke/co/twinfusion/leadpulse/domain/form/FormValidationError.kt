package ke.co.twinfusion.leadpulse.domain.form

/** A single failed-field message, keyed to the field it belongs to. */
data class FormValidationError(val fieldKey: String, val message: String)
