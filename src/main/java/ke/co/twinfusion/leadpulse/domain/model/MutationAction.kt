package ke.co.twinfusion.leadpulse.domain.model

/** CRUD verb of a mutation. [wire] is its lowercase wire value. */
enum class MutationAction(val wire: String) {
    /**
     * Wire values are spelled out, so renaming a constant keeps its wire value.
     */
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    COMPLETE("complete"),
}
