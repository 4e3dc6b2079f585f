/*
 * Models the signed-in account's server payload as one kotlinx.serialization data class: the user
 * plus tenant, role, permissions, features, settings, pipelines, stages, other users and server
 * time. Tenant, permissions, features and settings go through custom serializers instead of the
 * generated ones.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Features
import ke.co.twinfusion.leadpulse.domain.model.Pipeline
import ke.co.twinfusion.leadpulse.domain.model.PipelineStage
import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user lacks a default, so a JSON object holding just "user" still decodes, with every
 * missing key taking its default; the "server_time" key maps to serverTime.
 */
@Serializable
data class MeResponse(
    val user: User,
    @kotlinx.serialization.Serializable(with = LenientTenant::class)
    val tenant: Tenant? = null,
    val role: String? = null,
    @kotlinx.serialization.Serializable(with = LenientStringListSerializer::class)
    val permissions: List<String> = emptyList(),
    @kotlinx.serialization.Serializable(with = LenientFeatures::class)
    val features: Features = Features(),
    @kotlinx.serialization.Serializable(with = LenientSettings::class)
    val settings: SettingsDto = SettingsDto(),
    val pipelines: List<Pipeline> = emptyList(),
    val stages: List<PipelineStage> = emptyList(),
    val users: List<User> = emptyList(),
    @SerialName("server_time") val serverTime: String? = null,
)
