/*
 * Lists the media actions a field can request: camera, gallery or document pick, audio start or
 * stop, or a drawn signature.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import android.graphics.Bitmap

/**
 * Captured selection from a media field.
 */
sealed interface MediaRequest {
    data object Camera : MediaRequest

    data object Gallery : MediaRequest

    data object Document : MediaRequest

    data object AudioStart : MediaRequest

    data object AudioStop : MediaRequest

    /**
     * This is the only variant that carries data, an already-drawn bitmap.
     */
    data class Signature(val bitmap: Bitmap) : MediaRequest

}
