@file:JvmName("FormSchemaKt")

package ke.co.twinfusion.leadpulse.domain.form

import kotlinx.serialization.json.JsonObject

/** Parses this JSON object into the engine's [FormSchema]. */
fun JsonObject.toFormSchema(): FormSchema = FormSchemaParser.parse(this)
