/*
 * Holds one response of four parts, each decoded by the serializer class named in its annotation
 * rather than the default one for its type.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Features
import kotlinx.serialization.Serializable

/**
 * Every property has a default value, so a key missing from the input decodes to that default,
 * such as an empty quotas map, instead of failing.
 */
@Serializable
data class MetaFeaturesResponse(
    @Serializable(with = LenientFeatures::class)
    val features: Features = Features(),
    @Serializable(with = LenientSettings::class)
    val settings: SettingsDto = SettingsDto(),
    @Serializable(with = LenientLimits::class)
    val limits: MetaLimitsDto = MetaLimitsDto(),
    @Serializable(with = LenientLongMapSerializer::class)
    val quotas: Map<String, Long> = emptyMap()
)
