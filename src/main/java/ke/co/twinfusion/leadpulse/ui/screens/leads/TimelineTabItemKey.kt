package ke.co.twinfusion.leadpulse.ui.screens.leads

// Default content type for every timeline item: none.
object TimelineTabItemKey : Function1<Any?, Void?> {
    /**
     * Void? allows only null, so every item shares one content type.
     */
    override fun invoke(p0: Any?): Void? {
        return null
    }
}
