/*
 * Blocks the caller until the block finishes on Dispatchers.IO, returning its result.
 */
package ke.co.twinfusion.leadpulse.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal fun <T> runBlockingIo(
    block: suspend () -> T
): T = runBlocking(Dispatchers.IO) { block() }
