/*
 * Pairs a LeadRow with extra detail fields; every extra defaults to null, false or an empty list,
 * so only the row is required.
 */
package ke.co.twinfusion.leadpulse.ui.state

data class LeadDetailUi(
    val row: LeadRow,
    val jobTitle: String? = null,
    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    val reference: String? = null,
    val formId: Long? = null,
    val formName: String? = null,
    val notes: String? = null,
    val consentMarketing: Boolean = false,
    val lostReason: String? = null,
    val customFields: List<CustomFieldValue> = emptyList(),
)
