package ke.co.twinfusion.leadpulse.ui.components

/**
 * Pairs a [permission] with whether it is currently [granted] and a way to [ask] for it.
 */
class PermissionGate(
    val permission: AppPermission,
    val granted: Boolean,
    private val request: () -> Unit,
) {
    /**
     * Runs the supplied request on every call; it does not check granted first.
     */
    fun ask() {
        request()
    }
}
