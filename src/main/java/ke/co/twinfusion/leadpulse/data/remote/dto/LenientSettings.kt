package ke.co.twinfusion.leadpulse.data.remote.dto

/**
 * **Class-level** defence: lenient reading of the `settings` block into [SettingsDto].
 */
object LenientSettings : LenientObjectSerializer<SettingsDto>(SettingsDto.serializer())
