/*
 * Turns a form definition's raw JSON into a typed FormSchema, filling in defaults wherever a key
 * is missing, mistyped or blank instead of rejecting the input. parseJson decodes text and hands
 * the result to parse, which runs parseUnsafe inside runCatching. parseUnsafe splits the object
 * into four parts: settings, pages, logic rules and a field mapping. Pages descend into fields,
 * fields into options, validation and one level of repeater children, and logic rules into
 * recursive condition groups and action lists. No state is kept between calls, so both entry
 * points can be called in any order.
 */
package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormFieldType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Pure, total function from a raw server `schema_json` object to a typed [FormSchema].
 *
 * The top-level parse is wrapped in `runCatching` so any structural surprise
 * degrades to [FormSchema.EMPTY] rather than crashing the app.
 */
object FormSchemaParser {

    /**
     * Keys read into typed FormSettings fields. Anything not listed here is copied into `extras`,
     * so a newly typed setting must be added here or it shows up in both places.
     */
    private val KNOWN_SETTING_KEYS = setOf(
        "submit_label",
        "show_progress",
        "layout",
        "theme",
        "gps",
        "duplicate_check",
        "consent",
        "success_message",
        "category_routing",
    )

    /** Parse an already decoded [JsonObject]. */
    fun parse(schema: JsonObject?): FormSchema {
        // A null input short-circuits to EMPTY. Any exception thrown anywhere in parseUnsafe also
        // yields EMPTY, so one bad node discards the whole schema rather than just that node.
        if (schema == null) return FormSchema.EMPTY
        return runCatching { parseUnsafe(schema) }.getOrDefault(FormSchema.EMPTY)
    }

    /** Parse a raw `schema_json` string. */
    fun parseJson(raw: String?): FormSchema {
        // A null or blank string never reaches the decoder. Malformed JSON becomes null through
        // getOrNull. A root that is an array or primitive fails the cast to JsonObject. Each of
        // these cases ends as EMPTY via parse(null).
        if (raw.isNullOrBlank()) return FormSchema.EMPTY
        val element = runCatching { FormJson.codec.parseToJsonElement(raw) }.getOrNull()
        return parse(element as? JsonObject)
    }

    // ---------------------------------------------------------------------
    // Top-level
    // ---------------------------------------------------------------------

    private fun parseUnsafe(schema: JsonObject): FormSchema {
        // Going through objectOrEmpty means parseSettings always receives a JsonObject, even when
        // `settings` is absent or not an object.
        val settings = parseSettings(FormJson.objectOrEmpty(schema["settings"]))
        val pages = parsePages(schema["pages"])
        val logic = parseLogic(schema["logic"])
        // Entries are dropped when FormJson.string gives null or a blank string for their source.
        // For example, {"phone":"contact_phone","x":""} becomes mapOf("phone" to "contact_phone").
        val mapping = FormJson.entries(schema["mapping"])
            .mapNotNull { (target, source) ->
                FormJson.string(source)?.takeIf { it.isNotBlank() }?.let { target to it }
            }
            .toMap()

        // The version falls back to 1 when it is absent or FormJson.int cannot read it.
        return FormSchema(
            version = FormJson.int(schema["version"]) ?: 1,
            settings = settings,
            pages = pages,
            logic = logic,
            mapping = mapping,
        )
    }

    // ---------------------------------------------------------------------
    // settings
    // ---------------------------------------------------------------------

    private fun parseSettings(obj: JsonObject): FormSettings {
        val theme = FormJson.objectOrEmpty(obj["theme"])
        val gps = FormJson.objectOrEmpty(obj["gps"])
        val dup = FormJson.objectOrEmpty(obj["duplicate_check"])
        val consent = FormJson.objectOrEmpty(obj["consent"])

        // With no `gps` block, capture and allowManualPin default to true, require to false, and
        // minAccuracyM stays null.
        val gpsSettings = GpsSettings(
            capture = FormJson.boolean(gps["capture"]) ?: true,
            require = FormJson.boolean(gps["require"]) ?: false,
            allowManualPin = FormJson.boolean(gps["allow_manual_pin"]) ?: true,
            minAccuracyM = FormJson.double(gps["min_accuracy_m"]),
        )

        val duplicateCheck = DuplicateCheck(
            fields = FormJson.stringList(dup["fields"]),
            action = FormJson.string(dup["action"]) ?: "warn",
        )

        // `required` defaults to true independently of `enabled`, so it can be true while consent
        // is disabled.
        val consentSettings = ConsentSettings(
            enabled = FormJson.boolean(consent["enabled"]) ?: false,
            text = FormJson.string(consent["text"]) ?: "",
            required = FormJson.boolean(consent["required"]) ?: true,
        )

        val categoryRouting = parseCategoryRouting(obj["category_routing"])

        // Unknown keys keep their raw JsonElement values. For example, {"layout":"wizard","foo":1}
        // gives extras = {"foo": 1}.
        val extra = buildMap {
            for ((key, value) in obj) {
                if (key !in KNOWN_SETTING_KEYS) put(key, value)
            }
        }

        // submitLabel uses orElse, so a blank label also becomes "Save lead". successMessage,
        // themePrimary and themeLogo are passed through as read, so they may be null or blank.
        return FormSettings(
            submitLabel = FormJson.string(obj["submit_label"]).orElse("Save lead"),
            showProgress = FormJson.boolean(obj["show_progress"]) ?: true,
            // A missing or blank layout falls back to "single".
            layout = FormJson.string(obj["layout"]).orElse("single").let {
                if (it.isBlank()) "single" else it
            },
            themePrimary = FormJson.string(theme["primary"]),
            themeLogo = FormJson.string(theme["logo"]),
            gps = gpsSettings,
            duplicateCheck = duplicateCheck,
            consent = consentSettings,
            successMessage = FormJson.string(obj["success_message"]),
            categoryRouting = categoryRouting,
            extras = extra,
        )
    }

    /**
     * Parse `settings.category_routing`. Returns `null` unless the block is an object
     * with a non-blank `field`. Rule values such as `lost_reason_from` are kept as raw
     * strings here.
     */
    private fun parseCategoryRouting(node: JsonElement?): CategoryRouting? {
        // Routing is disabled (null) unless there is a field to route on. A routing object whose
        // `rules` are missing still returns a CategoryRouting, with an empty rule map.
        val obj = FormJson.objectOrNull(node) ?: return null
        val field = FormJson.string(obj["field"])?.takeIf { it.isNotBlank() } ?: return null

        // Each key of `rules` becomes a map key, paired with the rule parsed from its value. A
        // rule value that is not an object is read through objectOrEmpty rather than being
        // dropped.
        val rules = FormJson.entries(obj["rules"]).mapValues { (_, ruleEl) ->
            val rule = FormJson.objectOrEmpty(ruleEl)
            // A follow-up is built only when create_follow_up is an object. Entries in type_map
            // and title_map whose values are not read as strings are dropped. Missing due_time and
            // priority become "09:00" and "normal".
            val followUp = FormJson.objectOrNull(rule["create_follow_up"])?.let { fu ->
                RoutingFollowUp(
                    dueFrom = FormJson.string(fu["due_from"]),
                    dueTime = FormJson.string(fu["due_time"]) ?: "09:00",
                    typeFrom = FormJson.string(fu["type_from"]),
                    typeMap = FormJson.entries(fu["type_map"])
                        .mapNotNull { (k, v) -> FormJson.string(v)?.let { k to it } }
                        .toMap(),
                    titleMap = FormJson.entries(fu["title_map"])
                        .mapNotNull { (k, v) -> FormJson.string(v)?.let { k to it } }
                        .toMap(),
                    assignTo = FormJson.string(fu["assign_to"]),
                    priority = FormJson.string(fu["priority"]) ?: "normal",
                    reminderMinutesBefore = FormJson.int(fu["reminder_minutes_before"]),
                )
            }
            CategoryRoutingRule(
                stageKey = FormJson.string(rule["stage_key"]),
                status = FormJson.string(rule["status"]),
                lostReasonFrom = FormJson.string(rule["lost_reason_from"]),
                createFollowUp = followUp,
            )
        }
        return CategoryRouting(field, rules)
    }

    // ---------------------------------------------------------------------
    // pages + fields
    // ---------------------------------------------------------------------

    private fun parsePages(node: JsonElement?): List<FormPage> {
        // Non-object elements are skipped, but the index still counts them. For example, ["x", {}]
        // yields one page with the id "p2".
        val array = (node as? JsonArray) ?: return emptyList()
        return array.mapIndexedNotNull { index, element ->
            val obj = FormJson.objectOrNull(element) ?: return@mapIndexedNotNull null
            // The generated id is 1-based, and parseFields also uses it to build fallback field
            // keys.
            val id = FormJson.string(obj["id"])?.takeIf { it.isNotBlank() } ?: "p${index + 1}"
            FormPage(
                id = id,
                title = FormJson.string(obj["title"]) ?: "",
                description = FormJson.string(obj["description"])?.takeIf { it.isNotBlank() },
                fields = parseFields(obj["fields"], id),
            )
        }
    }

    /**
     * Parse a list of field elements. [pageId] tags every field with its owning page;
     * [depth] guards repeater nesting — repeater children are parsed at depth 1, where
     * a nested `repeater` gets no children so a malformed schema can never recurse
     * unboundedly. Top-level fields are parsed at depth 0.
     */
    private fun parseFields(node: JsonElement?, pageId: String, depth: Int = 0): List<FormField> {
        val array = (node as? JsonArray) ?: return emptyList()
        // The index is the element's position in the raw array, including skipped entries, and
        // feeds the fallback key in parseField.
        return array.mapIndexedNotNull { index, element ->
            parseField(element, pageId, index, depth)
        }
    }

    private fun parseField(
        element: JsonElement?,
        pageId: String,
        index: Int,
        depth: Int,
    ): FormField? {
        val obj = FormJson.objectOrNull(element) ?: return null

        // An unkeyed first field on page "p1" gets the key "field_p1_0".
        val key = FormJson.string(obj["key"])?.takeIf { it.isNotBlank() } ?: "field_${pageId}_$index"
        val rawType = FormJson.string(obj["type"]).orEmpty()
        // The normalised type picks the renderer; the raw type string is kept alongside it.
        val normalisedType = FormFieldType.normalise(rawType)
        val props = FormJson.objectOrEmpty(obj["props"])
        val validationNode = FormJson.objectOrEmpty(obj["validation"])

        val validation = parseValidation(validationNode)
        val options = parseOptions(obj["options"])
        // optionsSource is null unless `options_source` is an object with a non-blank `type`.
        val optionsSource = FormJson.objectOrNull(obj["options_source"])?.let { src ->
            FormJson.string(src["type"])?.takeIf { it.isNotBlank() }?.let { OptionsSource(type = it) }
        }

        // rawType falls back to the normalised type when the schema gives none. `default` is kept
        // only when FormJson.isNotEmpty accepts it. `width` becomes "full" when missing or blank.
        return FormField(
            key = key,
            type = normalisedType,
            rawType = rawType.ifBlank { normalisedType },
            label = FormJson.string(obj["label"]) ?: "",
            placeholder = FormJson.string(obj["placeholder"])?.takeIf { it.isNotBlank() },
            help = FormJson.string(obj["help"])?.takeIf { it.isNotBlank() },
            default = obj["default"]?.takeIf { FormJson.isNotEmpty(it) },
            required = FormJson.boolean(obj["required"]) ?: false,
            width = FormJson.string(obj["width"]).orElse("full").ifBlank { "full" },
            validation = validation,
            options = options,
            optionsSource = optionsSource,
            // Every prop, including the `fields` array that a repeater's children are parsed from.
            props = props.toMap(),
            alwaysHidden = FormJson.boolean(obj["hidden"]) ?: false,
            readonly = FormJson.boolean(obj["readonly"]) ?: false,
            listColumn = FormJson.boolean(obj["list_column"]) ?: false,
            searchable = FormJson.boolean(obj["searchable"]) ?: false,
            children = if (depth == 0 && normalisedType == "repeater") {
                // Only a top-level repeater gets children. At depth 1 this branch is never taken,
                // so nesting stops after one level.
                parseFields(props["fields"], pageId, depth + 1)
            } else {
                emptyList()
            },
            pageId = pageId,
        )
    }

    /**
     * Absent limits stay null, `unique` defaults to false, and `accept` is whatever
     * FormJson.stringList reads from the node.
     */
    private fun parseValidation(node: JsonObject): FieldValidation {
        return FieldValidation(
            min = FormJson.int(node["min"]),
            max = FormJson.int(node["max"]),
            pattern = FormJson.string(node["pattern"])?.takeIf { it.isNotBlank() },
            minValue = FormJson.double(node["min_value"]),
            maxValue = FormJson.double(node["max_value"]),
            unique = FormJson.boolean(node["unique"]) ?: false,
            accept = FormJson.stringList(node["accept"]),
            maxFiles = FormJson.int(node["max_files"]),
            maxSizeMb = FormJson.double(node["max_size_mb"]),
        )
    }

    private fun parseOptions(node: JsonElement?): List<FieldOption> {
        val array = (node as? JsonArray) ?: return emptyList()
        // Options may be objects or bare strings. An object option with no readable value is
        // dropped, and a missing or blank label falls back to the value. For example, ["Yes",
        // {"value":"n","label":""}] gives (Yes, Yes) and (n, n).
        return array.mapNotNull { element ->
            when (element) {
                is JsonObject -> {
                    val value = FormJson.string(element["value"]) ?: return@mapNotNull null
                    FieldOption(
                        value = value,
                        label = FormJson.string(element["label"]).orElse(value),
                        color = FormJson.string(element["color"])?.takeIf { it.isNotBlank() },
                    )
                }
                else -> FormJson.string(element)?.let { FieldOption(value = it, label = it) }
            }
        }
    }

    // ---------------------------------------------------------------------
    // logic
    // ---------------------------------------------------------------------

    private fun parseLogic(node: JsonElement?): List<LogicRule> {
        val array = (node as? JsonArray) ?: return emptyList()
        // Fallback rule ids are 0-based ("rule_0"), unlike the 1-based page ids. Skipped
        // non-object elements still consume an index.
        return array.mapIndexedNotNull { index, element ->
            val obj = FormJson.objectOrNull(element) ?: return@mapIndexedNotNull null
            LogicRule(
                id = FormJson.string(obj["id"])?.takeIf { it.isNotBlank() } ?: "rule_$index",
                name = FormJson.string(obj["name"])?.takeIf { it.isNotBlank() },
                condition = parseGroup(obj["when"]),
                then = parseActions(obj["then"]),
                otherwise = parseActions(obj["else"]),
            )
        }
    }

    /**
     * Parse a `when` node into a [LogicGroup]. A group is `{ "all": [..] }` /
     * `{ "any": [..] }`, whose members are leaf conditions (`{field, op, value}`) or
     * nested groups. A bare leaf condition (no `all`/`any`) is wrapped in an AND group
     * so a single-condition rule still reads cleanly.
     */
    private fun parseGroup(node: JsonElement?): LogicGroup {
        // A missing or non-object `when` gives a LogicGroup built from its default arguments.
        val obj = FormJson.objectOrNull(node) ?: return LogicGroup()

        val hasAny = obj["any"] != null
        val hasAll = obj["all"] != null
        // `any` with no `all` is an OR group; everything else defaults to AND, which
        // also correctly wraps a bare leaf condition.
        val mode = if (hasAny && !hasAll) LogicGroup.Mode.ANY else LogicGroup.Mode.ALL
        // `any` is looked up before `all`, so when a node has both keys, the members come from
        // `any`.
        val members = (obj["any"] ?: obj["all"]) as? JsonArray

        // Without an all/any array the node itself is read as a single leaf condition.
        if (members == null) {
            // A bare leaf such as {"field":"stage","op":"eq","value":"won"} becomes an ALL group
            // with one condition. Without a usable `field`, the group is returned empty.
            return LogicGroup(mode, listOfNotNull(parseCondition(obj)))
        }

        val conditions = mutableListOf<LogicCondition>()
        val groups = mutableListOf<LogicGroup>()
        // Non-object members are skipped. Members holding `all` or `any` recurse as subgroups, and
        // everything else is read as a leaf. Leaves and subgroups go into separate lists, so their
        // relative order in the array is not kept.
        for (member in members) {
            val memberObj = FormJson.objectOrNull(member) ?: continue
            if (memberObj.containsKey("all") || memberObj.containsKey("any")) {
                groups += parseGroup(memberObj)
            } else {
                parseCondition(memberObj)?.let { conditions += it }
            }
        }
        return LogicGroup(mode, conditions, groups)
    }

    private fun parseCondition(node: JsonObject): LogicCondition? {
        // A condition with no non-blank field is dropped. A missing or blank op becomes "eq", and
        // `value` is kept as the raw element, possibly null.
        val field = FormJson.string(node["field"])?.takeIf { it.isNotBlank() } ?: return null
        return LogicCondition(
            field = field,
            op = FormJson.string(node["op"]).orElse("eq").ifBlank { "eq" },
            value = node["value"],
        )
    }

    private fun parseActions(node: JsonElement?): List<LogicActionSpec> {
        val array = (node as? JsonArray) ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = FormJson.objectOrNull(element) ?: return@mapNotNull null
            // Actions with no non-blank `action` are dropped. A missing `target` becomes an empty
            // string, and `value` stays raw.
            val action = FormJson.string(obj["action"])?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            LogicActionSpec(
                action = action,
                target = FormJson.string(obj["target"]).orEmpty(),
                value = obj["value"],
            )
        }
    }
}

/** Like `?:`, but a blank string also falls back to [other]. */
private fun String?.orElse(other: String): String = if (isNullOrBlank()) other else this
