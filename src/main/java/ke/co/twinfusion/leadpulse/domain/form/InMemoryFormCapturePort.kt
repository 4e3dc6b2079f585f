/*
 * Holds form schemas and captured submissions in memory, each in its own StateFlow so observers
 * see every change. setForms swaps the whole schema list, which observeForms and observeForm pick
 * up. submit appends to the list that submissions exposes and always succeeds.
 */
package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.Lead
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * In-memory implementation of [FormCapturePort].
 * Seeded with a schema list; submissions are appended to [submissions].
 */
class InMemoryFormCapturePort(
    forms: List<FormDefinition> = emptyList(),
) : FormCapturePort {
    private val formsState = MutableStateFlow(forms)
    private val submitted = MutableStateFlow<List<CapturedSubmission>>(emptyList())

    val submissions: Flow<List<CapturedSubmission>> get() = submitted.asStateFlow()

    fun setForms(value: List<FormDefinition>) { formsState.value = value }

    override fun observeForms(): Flow<List<FormDefinition>> = formsState.asStateFlow()

    /**
     * Maps the whole list on each emission, giving null when no form has this id and the first
     * match when several share it.
     */
    override fun observeForm(formId: Long): Flow<FormDefinition?> =
        formsState.asStateFlow().map { list -> list.firstOrNull { it.id == formId } }

    override suspend fun submit(submission: CapturedSubmission): Result<String> {
        // update retries atomically, so concurrent submits never drop entries; identical
        // submissions are all kept.
        submitted.update { current -> current + submission }
        return Result.success(submission.leadClientId)
    }

    // Always reports no duplicates.
    override suspend fun findDuplicates(probe: Map<String, String>): List<Lead> = emptyList()
}
