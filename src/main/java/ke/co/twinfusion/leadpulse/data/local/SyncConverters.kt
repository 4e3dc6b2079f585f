/*
 * Room type converters that store MutationStatus and MediaUploadState as their enum names; a null
 * value is written as null, but reads never yield null.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.room.TypeConverter
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

class SyncConverters {
    @TypeConverter 
    fun mutationStatusToString(value: MutationStatus?): String? = value?.name
    
    // Unknown or missing names fall back to PENDING
    @TypeConverter 
    fun stringToMutationStatus(value: String?): MutationStatus {
        // Matching is exact and case-sensitive, so stored text for a renamed constant reads back
        // as the default.
        return MutationStatus.entries.firstOrNull { it.name == value } ?: MutationStatus.PENDING
    }
    
    @TypeConverter 
    fun mediaStateToString(value: MediaUploadState?) = value?.name
    
    // Unknown or missing names fall back to LOCAL
    @TypeConverter 
    fun stringToMediaState(value: String?): MediaUploadState {
        return MediaUploadState.entries.firstOrNull { it.name == value } ?: MediaUploadState.LOCAL
    }
}
