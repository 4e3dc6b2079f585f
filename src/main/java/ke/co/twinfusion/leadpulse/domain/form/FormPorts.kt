package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonObject

/**
 * A [FormCapturePort] over a single in-memory [form] — handy for tests and previews that don't
 * care about where the submission goes. [submit] succeeds with the submission's lead client id.
 * [observeForms] lists the form; [observeForm] yields it.
 */
fun staticFormPort(form: FormDefinition): FormCapturePort = object : FormCapturePort {
    // Each flow emits a single value and completes; nothing updates later.
    override fun observeForms(): Flow<List<FormDefinition>> = flowOf(listOf(form))
    // formId is ignored; every id yields the same form.
    override fun observeForm(formId: Long): Flow<FormDefinition?> = flowOf(form)
    // Nothing is stored; submission always succeeds and echoes back the lead client id.
    override suspend fun submit(submission: CapturedSubmission): Result<String> =
        Result.success(submission.leadClientId)
}

/**
 * Build a minimal published [FormDefinition] wrapping a raw [schema], so [staticFormPort] can
 * serve it.
 */
fun formDefinitionOf(
    id: Long,
    name: String,
    schema: JsonObject,
    requireGps: Boolean = false,
): FormDefinition = FormDefinition(
    id = id,
    name = name,
    status = "published",
    requireGps = requireGps,
    schema = schema,
)
