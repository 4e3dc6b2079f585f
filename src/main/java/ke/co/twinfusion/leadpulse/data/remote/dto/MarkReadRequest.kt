/*
 * Serializable body holding one read flag, true by default, encoded with the FlexBool serializer.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(
    @Serializable(FlexBool::class) val read: Boolean = true,
)
