package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Maps a form's raw answers onto lead core columns and the `data` map, and pulls the geo point
 * and media client ids.
 */
object FormMapper {

    /** Lead core columns → the value to store on the lead. Missing fields are omitted. */
    fun coreColumns(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome = LogicOutcome.NONE,
    ): Map<String, JsonElement> = buildMap {
        // Columns are visited in CORE_COLUMNS order, and a column with no schema mapping is
        // skipped, so the result holds only mapped columns. A field of type "hidden" is kept even
        // when logic reports it invisible.
        FormSchema.CORE_COLUMNS.forEach { col ->
            val key = schema.mapping[col] ?: return@forEach
            // Respect visibility — a field hidden by logic leaks nothing onto the lead.
            if (schema.field(key)?.let { outcome.isFieldVisible(it) } == false &&
                schema.field(key)?.type != "hidden"
            ) return@forEach
            // A missing answer and an empty answer both leave the column out rather than storing
            // null.
            val raw = values[key] ?: return@forEach
            if (FormJson.isEmpty(raw)) return@forEach
            // A null from mapValue also drops the column, so a core column is either set or
            // absent, never stored as JSON null.
            val json = mapValue(col, schema.field(key), raw) ?: return@forEach
            put(col, json)
        }
    }

    /**
     * Never returns JsonNull; null tells the caller to omit the column.
     */
    private fun mapValue(column: String, field: FormField?, raw: JsonElement): JsonElement? {
        val json = when (column) {
            // value is numeric — store as a JSON number.
            "value" -> FormJson.ofNumber(FormJson.double(raw))
            // tags is a string list — multi-select stores a list.
            "tags" -> FormJson.ofList(FormJson.stringList(raw))
            // priority is stored as a plain string.
            "priority" -> FormJson.of(FormJson.string(raw))
            // Everything else is stored as its display text; a blank text becomes null.
            else -> FormJson.of(displayForColumn(field, raw).ifBlank { null })
        }
        // A JSON null result means the column is left out.
        return json.takeUnless { it == JsonNull }
    }

    /**
     * Resolve a value-to-text for the lead column: select-ish fields use their option *label* (so
     * a saved lead reads naturally), everything else uses its display string.
     */
    fun displayForColumn(field: FormField?, raw: JsonElement): String {
        // Without a field definition there are no option labels or type, so the raw value's
        // display text is used.
        if (field == null) return FormJson.display(raw)
        return when (field.type) {
            "dropdown", "radio" -> field.optionLabel(FormJson.string(raw))
            "lookup" -> field.optionLabel(FormJson.string(raw))
            "multi_select", "checkbox" ->
                FormJson.stringList(raw).joinToString(", ") { field.optionLabel(it) }
            "yes_no" -> if (FormJson.boolean(raw) == true) "Yes" else "No"
            "address" -> listOfNotNull(
                FormJson.string(FormJson.get(raw, "line1")), FormJson.string(FormJson.get(raw, "line2")),
                FormJson.string(FormJson.get(raw, "city")), FormJson.string(FormJson.get(raw, "region")),
                FormJson.string(FormJson.get(raw, "postal")), FormJson.string(FormJson.get(raw, "country")),
            ).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")
            "geolocation" ->
                FormJson.string(FormJson.get(raw, "address"))?.trim().orEmpty().ifEmpty {
                    // Coordinates are used only when the address text is blank or missing, e.g.
                    // lat 1.5, lng 36.8 with no address gives "1.5, 36.8"; with either coordinate
                    // missing the text is empty.
                    val lat = FormJson.double(FormJson.get(raw, "lat"))
                    val lng = FormJson.double(FormJson.get(raw, "lng"))
                    if (lat != null && lng != null) "$lat, $lng" else ""
                }
            else -> FormJson.display(raw)
        }
    }

    /**
     * Build the `data` map: one entry per non-decorative field. Fields hidden by logic and empty
     * answers map to JSON null.
     */
    fun dataMap(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome = LogicOutcome.NONE,
    ): Map<String, JsonElement> = buildMap {
        // Unlike coreColumns, every non-decorative field gets an entry, so the key set depends
        // only on the schema, not on answers or logic.
        schema.fields.forEach { field ->
            if (field.isDecorative) return@forEach
            val visible = outcome.isFieldVisible(field) || field.type == "hidden"
            put(field.key,
                if (visible) values[field.key]?.takeUnless { FormJson.isEmpty(it) } ?: JsonNull
                else JsonNull)
        }
    }

    /**
     * Pull the lead-level geopoint from the form's visible geolocation fields; the first one with
     * coordinates wins.
     */
    fun geoFromFields(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome = LogicOutcome.NONE,
    ): GeoPoint? {
        // Schema field order decides the winner; a value that is not an object or lacks lat/lng
        // falls through to the next field.
        schema.fields
            .filter { it.type == "geolocation" && outcome.isFieldVisible(it) }
            .forEach { field ->
                val obj = values[field.key] as? JsonObject ?: return@forEach
                return toGeoPoint(obj) ?: return@forEach
            }
        return null
    }

    fun toGeoPoint(value: JsonElement?): GeoPoint? {
        // Both lat and lng must be numbers or there is no point; the other parts are optional, and
        // source defaults to "gps".
        val lat = FormJson.double(FormJson.get(value, "lat")) ?: return null
        val lng = FormJson.double(FormJson.get(value, "lng")) ?: return null
        return GeoPoint(
            lat = lat,
            lng = lng,
            accuracy = FormJson.double(FormJson.get(value, "accuracy")),
            altitude = FormJson.double(FormJson.get(value, "altitude")),
            source = FormJson.string(FormJson.get(value, "source")) ?: "gps",
            capturedAt = FormJson.string(FormJson.get(value, "captured_at")),
            addressText = FormJson.string(FormJson.get(value, "address")),
        )
    }

    /** Build a geolocation field value JsonObject from a captured/edited [GeoPoint]. */
    fun fromGeoPoint(point: GeoPoint?, address: String? = null): JsonObject = buildJsonObject {
        // With a null point only "address" is written, and toGeoPoint on that object returns null
        // because lat is absent.
        if (point != null) {
            put("lat", FormJson.ofNumber(point.lat))
            put("lng", FormJson.ofNumber(point.lng))
            put("accuracy", FormJson.ofNumber(point.accuracy))
            put("altitude", FormJson.ofNumber(point.altitude))
            put("source", FormJson.of(point.source))
            put("captured_at", FormJson.of(point.capturedAt))
        }
        // An explicit address takes precedence over the point's own addressText.
        put("address", FormJson.of(address ?: point?.addressText))
    }

    /** All local media clientIds across visible media fields, without duplicates. */
    fun mediaClientIds(
        schema: FormSchema,
        values: Map<String, JsonElement>,
        outcome: LogicOutcome = LogicOutcome.NONE,
    ): List<String> = schema.fields
        .filter { it.isMedia && outcome.isFieldVisible(it) }
        .flatMap { field ->
            if (field.isMultiMedia) FormJson.stringList(values[field.key])
            else listOfNotNull(FormJson.string(values[field.key])?.takeIf { it.isNotBlank() })
        }
        .distinct()
}
