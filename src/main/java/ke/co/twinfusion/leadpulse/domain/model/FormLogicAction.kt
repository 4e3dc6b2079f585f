package ke.co.twinfusion.leadpulse.domain.model

/** Actions a form-logic rule can apply when its [ke.co.twinfusion.leadpulse.domain.form.LogicRule] condition holds. */
object FormLogicAction {
    /**
     * SHOW and HIDE are opposites, as are REQUIRE and UNREQUIRE. SET_VALUE has no inverse.
     */
    const val SHOW: String = "show"
    const val HIDE: String = "hide"
    const val REQUIRE: String = "require"
    const val UNREQUIRE: String = "unrequire"
    const val SET_VALUE: String = "set_value"

    // Paged forms.
    const val JUMP_TO_PAGE: String = "jump_to_page"
    const val SHOW_PAGE: String = "show_page"
    const val HIDE_PAGE: String = "hide_page"
}
