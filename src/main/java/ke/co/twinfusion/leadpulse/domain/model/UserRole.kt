/*
 * Role codes are compile-time String constants, so they can appear in annotations and when
 * branches.
 */
package ke.co.twinfusion.leadpulse.domain.model

/**
 * String constants for user roles.
 */
object UserRole {
    const val SUPER_ADMIN = "super_admin"
    const val TENANT_ADMIN = "tenant_admin"
    const val SALES_MANAGER = "sales_manager"
    const val FIELD_AGENT = "field_agent"
    const val VIEWER = "viewer"
}
