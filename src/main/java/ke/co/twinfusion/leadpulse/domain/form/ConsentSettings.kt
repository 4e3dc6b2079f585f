package ke.co.twinfusion.leadpulse.domain.form

/** Per form consent. Off by default. */
data class ConsentSettings(
    val enabled: Boolean = false,
    val text: String = "",
    val required: Boolean = true,
)
