package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/** A workspace record. Numeric fields are decoded leniently via [FlexLong] and [FlexInt]. */
@Serializable
data class WorkspaceDto(
    @Serializable(with = FlexLong::class) val id: Long,
    val uuid: String? = null,
    val name: String = "",
    val slug: String? = null,
    val plan: String? = null,
    val status: String? = null,
    val timezone: String? = null,
    val currency: String? = null,
    @Serializable(with = FlexInt::class) val users: Int? = null,
    @Serializable(with = FlexInt::class) val leads: Int? = null,
)
