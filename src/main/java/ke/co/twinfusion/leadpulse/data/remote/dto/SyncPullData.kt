/*
 * Describes the payload of a sync pull as one TableDelta per table, decoded with
 * kotlinx.serialization, and reports how many entries were decoded for each table. Typed domain
 * models back most tables, while three tables stay as raw JsonObject values.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.Pipeline
import ke.co.twinfusion.leadpulse.domain.model.PipelineStage
import ke.co.twinfusion.leadpulse.domain.model.Territory
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a response without a given table key still decodes, with that
 * table set to a fresh TableDelta(). The media, interactions and notifications tables go through
 * LenientJsonObject into JsonObject rather than domain types.
 */
@Serializable
data class SyncPullData(
    val forms: TableDelta<FormDefinition> = TableDelta(),
    val pipelines: TableDelta<Pipeline> = TableDelta(),
    val stages: TableDelta<PipelineStage> = TableDelta(),
    val users: TableDelta<User> = TableDelta(),
    val territories: TableDelta<Territory> = TableDelta(),
    val leads: TableDelta<Lead> = TableDelta(),
    val activities: TableDelta<Activity> = TableDelta(),
    @SerialName("follow_ups")
    val followUps: TableDelta<FollowUp> = TableDelta(),
    val media: TableDelta<@Serializable(with = LenientJsonObject::class) JsonObject> = TableDelta(),
    val interactions: TableDelta<@Serializable(with = LenientJsonObject::class) JsonObject> = TableDelta(),
    val notifications: TableDelta<@Serializable(with = LenientJsonObject::class) JsonObject> = TableDelta()
) {
    /**
     * linkedMapOf keeps insertion order, so entries come out in declared table order. Keys use
     * wire names, such as "follow_ups" instead of followUps, matching the SerialName.
     */
    fun decodedSizes(): Map<String, Int> = linkedMapOf(
        "forms" to forms.size,
        "pipelines" to pipelines.size,
        "stages" to stages.size,
        "users" to users.size,
        "territories" to territories.size,
        "leads" to leads.size,
        "activities" to activities.size,
        "follow_ups" to followUps.size,
        "media" to media.size,
        "interactions" to interactions.size,
        "notifications" to notifications.size
    )
}
