package ke.co.twinfusion.leadpulse.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Feature flags.
 */
@Serializable
data class Features(
    @SerialName("geo_tracking") val geoTracking: Boolean = true,
    @SerialName("offline_sync") val offlineSync: Boolean = true,
    @SerialName("public_forms") val publicForms: Boolean = false,
    @SerialName("embed_forms") val embedForms: Boolean = false,
    @SerialName("media_uploads") val mediaUploads: Boolean = true,
    val imports: Boolean = false,
    val territories: Boolean = false,
    @SerialName("advanced_analytics") val advancedAnalytics: Boolean = false,
    @SerialName("custom_reports") val customReports: Boolean = false,
    @SerialName("pdf_reports") val pdfReports: Boolean = false,
    @SerialName("auditor_export") val auditorExport: Boolean = false,
    @SerialName("api_access") val apiAccess: Boolean = false,
    val webhooks: Boolean = false,
    val whatsapp: Boolean = false,
    val sms: Boolean = false,
    val push: Boolean = false,
    @SerialName("calendar_sync") val calendarSync: Boolean = false
)
