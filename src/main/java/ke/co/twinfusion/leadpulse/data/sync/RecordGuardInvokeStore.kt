/*
 * Suspends and runs the given store action once, with nothing added around it.
 */
package ke.co.twinfusion.leadpulse.data.sync

private suspend fun runStore(store: suspend () -> Unit) { store() }
