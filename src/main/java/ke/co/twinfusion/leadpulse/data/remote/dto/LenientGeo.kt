package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/** Lenient, nullable serializer for [GeoPoint]. */
object LenientGeo : LenientNullableObjectSerializer<GeoPoint>(GeoPoint.serializer())
