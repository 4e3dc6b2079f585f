/*
 * Holds a capture's local id together with its java.io.File.
 */
package ke.co.twinfusion.leadpulse.data.repo

import java.io.File

data class PreparedCapture(val localId: String, val file: File)
