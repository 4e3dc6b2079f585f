/*
 * Holds optional limits a form field's input must meet, including rules for file uploads.
 */
package ke.co.twinfusion.leadpulse.domain.form

/**
 * Typed validation rules for a form field.
 */
data class FieldValidation(
    val min: Int? = null,
    val max: Int? = null,
    val pattern: String? = null,
    val minValue: Double? = null,
    val maxValue: Double? = null,
    val unique: Boolean = false,
    val accept: List<String> = emptyList(),
    val maxFiles: Int? = null,
    val maxSizeMb: Double? = null,
) {
    /**
     * Uses binary megabytes, so 2.5 gives 2621440 bytes; any fraction of a byte is dropped.
     */
    val maxSizeBytes: Long? get() = maxSizeMb?.let { (it * 1024 * 1024).toLong() }
}
