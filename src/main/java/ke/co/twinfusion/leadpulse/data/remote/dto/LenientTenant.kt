package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.Tenant

/**
 * **Class-level** defence: lenient reading of the `tenant` block into a nullable [Tenant].
 */
object LenientTenant : LenientNullableObjectSerializer<Tenant>(Tenant.serializer())
