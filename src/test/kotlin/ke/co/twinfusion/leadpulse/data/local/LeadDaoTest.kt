/*
 * Checks the lead DAO on an in-memory Room database. One test finds a saved lead by free text,
 * stage, status, tag and map bounds. The other follows a locally created lead as the server's
 * identity is applied and it is later soft-deleted.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LeadDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LeadPulseDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.leadDao()

    @After fun close() = db.close()

    @Test
    fun savedLeadIsFoundBySearchTextStageAndTag() = runBlocking {
        dao.upsert(LeadEntity("temp_l_1", name = "Amina Wanjiru", company = "Duka Hardware", phone = "0712 000111",
            stageId = 3, status = "qualified", tags = listOf("vip", "hardware"), lat = -1.28, lng = 36.82))
        dao.upsert(LeadEntity("temp_l_2", name = "Baraka", stageId = 4))

        fun ids(list: List<LeadEntity>) = list.map { it.localId }
        // Free-text search matches on company and on phone number. Baraka has neither, so only the
        // first lead is returned.
        assertEquals(listOf("temp_l_1"), ids(dao.observeFiltered(query = "Duka").first()))
        assertEquals(listOf("temp_l_1"), ids(dao.observeFiltered(query = "0712").first()))
        // Each call sets one filter by name and leaves the others at their defaults, so each check
        // narrows by one field.
        assertEquals(listOf("temp_l_2"), ids(dao.observeFiltered(stageId = 4).first()))
        assertEquals(listOf("temp_l_1"), ids(dao.observeFiltered(status = "qualified").first()))
        // Tags are stored as one encoded blob per lead, and Converters decodes each blob. Baraka
        // adds no tags to the list.
        val tags = dao.observeTagBlobs().first().flatMap { Converters().stringToStringList(it) }
        assertEquals(listOf("vip", "hardware"), tags)
        // The box from -2 to 0 and from 36 to 37 contains the first lead's -1.28, 36.82. Baraka
        // has no coordinates set and is not returned.
        assertEquals(listOf("temp_l_1"), ids(dao.observeInBounds(-2.0, 0.0, 36.0, 37.0).first()))
    }

    @Test
    fun pushedIdentityAndDeletionReachTheRow() = runBlocking {
        dao.upsert(LeadEntity("temp_l_1", clientId = "temp_l_1", name = "Amina", pendingSync = true))
        // Applies the server's uuid, numeric id and reference to the row keyed by the temporary
        // id. findByKey then finds the same row by the uuid and by the numeric id as text, and the
        // row no longer counts as pending.
        dao.applyServerIdentity("temp_l_1", "uuid-1", 41L, "LD-0041")
        val lead = dao.findByKey("uuid-1")!!
        assertEquals("LD-0041", lead.reference)
        assertEquals(lead, dao.findByKey("41"))
        assertEquals(0, dao.observePendingCount().first())

        // After the soft delete, observeCount no longer counts the lead.
        dao.softDeleteByUuids(listOf("uuid-1"))
        assertEquals(0, dao.observeCount().first())
    }
}
