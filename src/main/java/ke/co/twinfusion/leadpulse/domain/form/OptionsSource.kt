/*
 * Holds an entity-backed options source as a plain type string, with companion constants for the
 * recognised type names.
 */
package ke.co.twinfusion.leadpulse.domain.form

/** An entity-backed options source. */
data class OptionsSource(val type: String) {
    companion object {
        const val STAGES = "stages"
        const val TERRITORIES = "territories"
        const val TAGS = "tags"
        const val USERS = "users"
    }
}
