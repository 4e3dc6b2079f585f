/*
 * Pagination metadata decoded from JSON, with each number read through FlexInt.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys default to page 1, 50 per page, total 0 and last page 1.
 */
@Serializable
data class PageMeta(
    @Serializable(with = FlexInt::class)
    val page: Int = 1,
    @SerialName("per_page") @Serializable(with = FlexInt::class) val perPage: Int = 50,
    @Serializable(with = FlexInt::class) val total: Int = 0,
    @SerialName("last_page") @Serializable(with = FlexInt::class) val lastPage: Int = 1,
)
