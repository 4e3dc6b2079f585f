/*
 * Names the four media file kinds as lowercase string constants.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** Kinds of media file. */
object MediaKind {
    const val PHOTO = "photo"
    const val SIGNATURE = "signature"
    const val AUDIO = "audio"
    const val FILE = "file"
}
