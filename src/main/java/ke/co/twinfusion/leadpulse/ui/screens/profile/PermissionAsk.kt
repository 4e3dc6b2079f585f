package ke.co.twinfusion.leadpulse.ui.screens.profile

import ke.co.twinfusion.leadpulse.ui.components.PermissionGate

/** Bound reference to the gate's permission request. */
private fun permissionAsk(gate: PermissionGate): () -> Unit = gate::ask
