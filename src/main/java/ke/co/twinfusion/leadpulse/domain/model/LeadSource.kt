/*
 * Groups lead origin codes as plain string constants rather than an enum, with three separate form
 * channels: public, embed and agent.
 */
package ke.co.twinfusion.leadpulse.domain.model

/** Where a lead originated. */
object LeadSource {
    const val MANUAL = "manual"
    const val IMPORT = "import"
    const val API = "api"
    const val WEBHOOK = "webhook"
    const val WHATSAPP_INBOUND = "whatsapp_inbound"
    const val FORM_PUBLIC = "form_public"
    const val FORM_EMBED = "form_embed"
    const val FORM_AGENT = "form_agent"
}
