/*
 * Exposes the app's leads from the local Room database as Flows of domain Leads, and handles
 * writes so that the local row and a sync mutation in the Outbox are enqueued in one transaction
 * block. createLead builds a new entity and a matching JSON payload; updateLead queues a JSON
 * change set and merges it into the row through applyLocally, and changeStage, assign and setTags
 * only build such change sets. deleteLead soft-deletes the row, then either drops a never-synced
 * record's queued mutations or queues a DELETE. observeNearby pairs a DAO bounding-box query with
 * the haversineMeters distance check.
 */
package ke.co.twinfusion.leadpulse.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class LeadRepository(private val db: LeadPulseDatabase, private val outbox: Outbox) {

    /**
     * Each emission from the DAO is mapped entity by entity to domain Leads.
     */
    fun observeAll(): Flow<List<Lead>> =
        db.leadDao().observeAll().map { it.map { e -> e.toDomain() } }

    /**
     * Emits null while no row matches the key.
     */
    fun observeLead(leadKey: String): Flow<Lead?> =
        db.leadDao().observeByKey(leadKey).map { it?.toDomain() }

    /** Leads filtered by assignee, stage, status and search query. */
    fun observeFiltered(
        assignedTo: Long? = null, stageId: Long? = null, status: String? = null,
        query: String = "",
    ): Flow<List<Lead>> =
        db.leadDao().observeFiltered(assignedTo, stageId, status, query).map { it.map { e -> e.toDomain() } }

    /**
     * Returns at most limit leads, 20 by default.
     */
    fun observeAssignedTo(userId: Long, limit: Int = 20): Flow<List<Lead>> =
        db.leadDao().observeAssignedTo(userId, limit).map { it.map { e -> e.toDomain() } }

    fun observeCount(): Flow<Int> = db.leadDao().observeCount()

    fun observePendingCount(): Flow<Int> = db.leadDao().observePendingCount()

    fun observeSources(): Flow<List<String>> = db.leadDao().observeSources()

    /** Distinct tags across all local leads, sorted. Leads store tags as
     * a JSON array blob; blobs that fail to parse are skipped. */
    fun observeTags(): Flow<List<String>> = db.leadDao().observeTagBlobs().map { blobs ->
        blobs.flatMap { blob ->
            runCatching { Converters.json.decodeFromString(STRING_LIST, blob) }.getOrDefault(emptyList())
        }.distinct().sorted()
    }

    /**
     * Leads within radiusMeters of the given point, nearest first. A coarse
     * lat/lng bounding box prefilter narrows candidates, then an exact
     * haversine pass filters and ranks by distance. Leads missing coords are
     * excluded.
     */
    fun observeNearby(lat: Double, lng: Double, radiusMeters: Double): Flow<List<Pair<Lead, Double>>> {
        // Latitude degrees covered by the radius, e.g. 1113.2 m / 111320 = 0.01 degrees.
        val dLat = radiusMeters / METERS_PER_DEGREE_LAT
        // A longitude degree shrinks with cos(lat), so the box widens away from the equator; at
        // lat 60 the same 1113.2 m spans 0.02 degrees, and the 0.01 floor keeps the divisor above
        // zero near the poles.
        val dLng = radiusMeters / (METERS_PER_DEGREE_LAT * cos(Math.toRadians(lat)).coerceAtLeast(0.01))
        // The box is only a coarse prefilter: its corners lie farther than radiusMeters, so every
        // candidate is checked again exactly below.
        return db.leadDao().observeInBounds(lat - dLat, lat + dLat, lng - dLng, lng + dLng).map { entities ->
            entities.mapNotNull { entity ->
                val entityLat = entity.lat ?: return@mapNotNull null
                val entityLng = entity.lng ?: return@mapNotNull null
                val meters = haversineMeters(lat, lng, entityLat, entityLng)
                // A lead exactly at radiusMeters is kept; its distance travels with it for sorting
                // and display.
                if (meters <= radiusMeters) entity.toDomain() to meters else null
            }.sortedBy { it.second }
        }
    }

    suspend fun findByKey(leadKey: String): Lead? = db.leadDao().findByKey(leadKey)?.toDomain()

    suspend fun createLead(
        name: String, phone: String? = null, email: String? = null, company: String? = null,
        address: String? = null, stageId: Long? = null, pipelineId: Long? = null,
        priority: String = "normal", value: Double? = null,
        tags: List<String> = emptyList(),
        formId: Long? = null, formVersion: Int? = null,
        data: JsonObject? = null, source: String = "manual", assignedTo: Long? = null,
        geo: GeoPoint?, deviceId: String,
    ): String {
        // The same new id serves as localId, clientId, the outbox record id and the return value.
        val clientId = Outbox.newClientId("l")
        // createdAt, updatedAt and localUpdatedAt all get this one instant.
        val now = System.currentTimeMillis()
        // ISO-8601 timestamp of when the lead was captured, sent with the payload.
        val occurredAt = Converters.nowIso()
        // New rows start with status "new" and pendingSync true; address falls back to the geo
        // point's text, and lat/lng are copied out of geo so observeNearby's box query can find
        // the row.
        val entity = LeadEntity(
            localId = clientId, clientId = clientId, formId = formId, formVersion = formVersion,
            pipelineId = pipelineId, stageId = stageId, status = "new",
            name = name, email = email, phone = phone, company = company,
            address = address ?: geo?.addressText,
            data = data, source = source, priority = priority,
            value = value, tags = tags, assignedTo = assignedTo, geo = geo,
            lat = geo?.lat, lng = geo?.lng,
            deviceId = deviceId, createdAt = now, updatedAt = now,
            pendingSync = true, localUpdatedAt = now,
        )
        // Optional fields that are null are left out of the payload rather than sent as nulls;
        // name, priority, source and occurred_at are always present.
        val payload = buildJsonObject {
            put("name", name)
            phone?.let { put("phone", it) }
            email?.let { put("email", it) }
            company?.let { put("company", it) }
            (address ?: geo?.addressText)?.let { put("address", it) }
            stageId?.let { put("stage_id", it) }
            pipelineId?.let { put("pipeline_id", it) }
            put("priority", priority)
            value?.let { put("value", it) }
            formId?.let { put("form_id", it) }
            formVersion?.let { put("form_version", it) }
            assignedTo?.let { put("assigned_to", it) }
            put("source", source)
            // An empty tag list is omitted here even though the entity stores it.
            if (tags.isNotEmpty()) put("tags", Converters.json.encodeToJsonElement(STRING_LIST, tags))
            data?.let { put("data", it) }
            geo?.let { put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), it)) }
            put("occurred_at", occurredAt)
        }
        // The row upsert and the CREATE enqueue run inside one transaction block.
        db.withTransaction {
            db.leadDao().upsert(entity)
            // The enqueue timestamp is the same occurredAt string sent in the payload.
            outbox.enqueue("leads", MutationAction.CREATE, clientId, payload, clientId = clientId, timestampIso = occurredAt)
        }
        return clientId
    }

    /** Field-level update, applied locally and queued for sync. */
    suspend fun updateLead(leadKey: String, changes: JsonObject, geo: GeoPoint? = null) {
        // An unknown key is a silent no-op; nothing is queued.
        val existing = db.leadDao().findByKey(leadKey) ?: return
        val now = System.currentTimeMillis()

        // Attach the geo point to the payload when one is given.
        val payload = if (geo != null) {
            // The geo entry is added after the copied changes, so it replaces any "geo" key the
            // caller passed.
            buildJsonObject {
                changes.forEach { (key, value) -> put(key, value) }
                put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), geo))
            }
        } else changes

        db.withTransaction {
            // The same payload that is queued is also merged into the stored row.
            db.leadDao().upsert(applyLocally(existing, payload, geo, now))
            // A synced row is addressed by its server uuid; a row without one sends its clientId
            // instead, and the row's baseUpdatedAt is passed along with the change.
            outbox.enqueue(
                "leads", MutationAction.UPDATE, existing.localId, payload,
                recordUuid = existing.uuid,
                clientId = if (existing.uuid == null) existing.clientId else null,
                baseUpdatedAt = existing.baseUpdatedAt,
            )
        }
    }

    /**
     * E.g. stageId 5 with lostReason "price" yields {"stage_id":5,"lost_reason":"price"}.
     */
    suspend fun changeStage(leadKey: String, stageId: Long, lostReason: String? = null, geo: GeoPoint? = null) =
        updateLead(leadKey, buildJsonObject {
            put("stage_id", stageId)
            lostReason?.let { put("lost_reason", it) }
        }, geo)

    suspend fun assign(leadKey: String, userId: Long, geo: GeoPoint? = null) =
        updateLead(leadKey, buildJsonObject { put("assigned_to", userId) }, geo)

    /**
     * An empty list is sent as an empty array, which applyLocally turns into an empty tag list,
     * clearing the tags.
     */
    suspend fun setTags(leadKey: String, tags: List<String>) = updateLead(
        leadKey, buildJsonObject {
            put("tags", Converters.json.encodeToJsonElement(STRING_LIST, tags))
        },
    )

    /** Soft-delete. Never-synced records drop their queued mutations instead of queuing a delete. */
    suspend fun deleteLead(leadKey: String) {
        // Unknown keys are ignored.
        val existing = db.leadDao().findByKey(leadKey) ?: return
        db.withTransaction {
            db.leadDao().softDelete(existing.localId)
            // Without a uuid the record was never synced, so all of its queued mutations, its
            // CREATE included, are removed and nothing about it is sent.
            if (existing.uuid == null) {
                val ids = db.mutationQueueDao().forRecord(existing.localId).map { it.id }
                if (ids.isNotEmpty()) db.mutationQueueDao().remove(ids)
            } else {
                // The row is marked pending until the queued DELETE, which carries an empty
                // payload and the uuid, is processed.
                db.leadDao().setPending(existing.localId, true)
                outbox.enqueue("leads", MutationAction.DELETE, existing.localId,
                    JsonObject(emptyMap()), recordUuid = existing.uuid)
            }
        }
    }

    /**
     * Merges a change payload into a copy of the row: each known key present as a primitive
     * replaces its field, anything else keeps the old value; keys it does not read, such as
     * "data", leave the row unchanged.
     */
    private fun applyLocally(existing: LeadEntity, payload: JsonObject, geo: GeoPoint?, now: Long): LeadEntity {
        // Arrays and objects are not primitives, so they yield null here and the field is kept.
        fun str(key: String) = (payload[key] as? JsonPrimitive)?.content
        fun num(key: String) = str(key)?.toDoubleOrNull()
        fun long(key: String) = str(key)?.toLongOrNull()
        // A quoted number still parses, e.g. "stage_id":"7" gives 7; a value that fails to parse
        // keeps the old field, and the row is always marked pending with the new localUpdatedAt.
        return existing.copy(
            name = str("name") ?: existing.name,
            email = str("email") ?: existing.email,
            phone = str("phone") ?: existing.phone,
            company = str("company") ?: existing.company,
            jobTitle = str("job_title") ?: existing.jobTitle,
            address = str("address") ?: existing.address,
            stageId = long("stage_id") ?: existing.stageId,
            priority = str("priority") ?: existing.priority,
            value = num("value") ?: existing.value,
            tags = (payload["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: existing.tags,
            assignedTo = long("assigned_to") ?: existing.assignedTo,
            lostReason = str("lost_reason") ?: existing.lostReason,
            geo = geo ?: existing.geo,
            lat = geo?.lat ?: existing.lat,
            lng = geo?.lng ?: existing.lng,
            pendingSync = true,
            localUpdatedAt = now,
        )
    }

    companion object {
        /**
         * Encodes and decodes tag lists as JSON string arrays.
         */
        private val STRING_LIST: KSerializer<List<String>> = ListSerializer(String.serializer())
        private const val EARTH_RADIUS_M = 6_371_000.0
        /**
         * Approximate length of one degree of latitude, used to turn the radius into box degrees.
         */
        private const val METERS_PER_DEGREE_LAT = 111_320.0

        /** Haversine great-circle distance in meters. */
        fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            // a is the squared half-chord between the points; e.g. 0.01 degrees of latitude apart
            // gives about 1112 m.
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
            // Capping at 1.0 keeps rounding from pushing sqrt(a) above 1, where asin would return
            // NaN.
            return EARTH_RADIUS_M * 2 * asin(min(1.0, sqrt(a)))
        }
    }
}
