/*
 * Runs one deferred step, and any exception it throws reaches the caller.
 */
package ke.co.twinfusion.leadpulse.data.sync

private suspend fun runAfterCommit(step: suspend () -> Unit) { step() }
