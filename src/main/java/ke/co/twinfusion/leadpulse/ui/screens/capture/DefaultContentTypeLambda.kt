package ke.co.twinfusion.leadpulse.ui.screens.capture

// Content type used when no content type is supplied: always null.
object DefaultContentTypeLambda : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null content type.
     */
    override fun invoke(item: Any?) = null
}
