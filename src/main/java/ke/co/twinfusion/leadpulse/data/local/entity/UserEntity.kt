package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// ===================== Users / Auth =====================

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: Long,
    val uuid: String? = null,
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val role: String = "field_agent",
    val jobTitle: String? = null,
    val avatar: String? = null,
    val status: String? = null,
    val timezone: String? = null,
    val locale: String? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null
)
