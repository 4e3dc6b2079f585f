package ke.co.twinfusion.leadpulse.data.repo

/**
 * Selects which workspace's data should be present locally.
 *
 * When the active workspace changes, local data is wiped before the new workspace id
 * is persisted and a sync is started.
 */
class WorkspaceSelector(
    private val currentWorkspaceId: suspend () -> Long?,
    private val wipeLocalData: suspend () -> Unit,
    private val persistWorkspaceId: suspend (Long) -> Unit,
    private val startSync: suspend () -> Unit,
) {
    /**
     * Switch this device to [workspaceId]. Returns true when a different workspace was active
     * and its local data was wiped.
     */
    suspend fun select(workspaceId: Long): Boolean {
        val previous = currentWorkspaceId()
        // A first selection (no previous id) or reselecting the same id never wipes.
        val switched = previous != null && previous != workspaceId
        if (switched) {
            wipeLocalData()
        }
        // Stored only after the wipe, so if wiping throws the old id remains.
        persistWorkspaceId(workspaceId)
        // Runs on every call, switched or not.
        startSync()
        return switched
    }
}
