package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.Lead
import kotlinx.coroutines.flow.Flow

/**
 * Port through which the form runner reads published forms and submits captures.
 */
interface FormCapturePort {
    /** All published forms. */
    fun observeForms(): Flow<List<FormDefinition>>

    /** Live updates of one published form. */
    fun observeForm(formId: Long): Flow<FormDefinition?>

    /**
     * The outcome is wrapped in Result, and the meaning of the success String is left to
     * implementations. Unlike findDuplicates, there is no default.
     */
    suspend fun submit(submission: CapturedSubmission): Result<String>

    /**
     * Duplicate probe against stored leads on just the [probe] key→value fields.
     * Defaults to "no matches".
     */
    suspend fun findDuplicates(probe: Map<String, String>): List<Lead> = emptyList()
}
