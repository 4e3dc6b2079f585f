/*
 * Serializable tenant record in which every field except id has a default, so JSON that omits
 * those keys still decodes.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import kotlinx.serialization.Serializable

/**
 * The id has no default and is read with the FlexLong serializer, so input without an id fails to
 * decode.
 */
@Serializable
data class Tenant(
    val id: @Serializable(with = FlexLong::class) Long,
    val uuid: String? = null,
    val name: String = "",
    val slug: String? = null,
    val plan: String? = null,
    val status: String? = null,
    val timezone: String? = null,
    val currency: String? = null,
    val logo: String? = null,
)
