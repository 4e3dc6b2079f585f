package ke.co.twinfusion.leadpulse.data.local.entity

/**
 * Locally stored pipeline.
 */
data class PipelineEntity(
    val id: Long,
    val name: String = "",
    val isDefault: Boolean = false,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null
)
