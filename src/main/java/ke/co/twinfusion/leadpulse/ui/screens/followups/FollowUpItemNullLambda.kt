package ke.co.twinfusion.leadpulse.ui.screens.followups

// Default content type for list items: none.
private object FollowUpItemNullLambda : (Any?) -> Nothing? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(it: Any?) = null
}
