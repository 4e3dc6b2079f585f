package ke.co.twinfusion.leadpulse.ui.state

/**
 * The workspace-selection state.
 */
data class WorkspaceChoice(
  val workspaces: List<WorkspaceOption> = emptyList(),
  val current: Long? = null,
  val isPlatformAdmin: Boolean = false,
  val requiresSelection: Boolean = false,
  val error: String? = null,
)
