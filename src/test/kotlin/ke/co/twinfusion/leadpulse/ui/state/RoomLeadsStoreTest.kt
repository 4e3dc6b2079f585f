/*
 * Checks that RoomLeadsStore.observeLeads narrows and orders the leads written through DataGraph's
 * lead repository. Each assertion takes the first list the flow emits for one LeadFilter and
 * compares the lead names in order.
 */
package ke.co.twinfusion.leadpulse.ui.state

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.DataGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomLeadsStoreTest {

    private val data = DataGraph(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun observeLeadsAppliesTheFilterAndTheSort() = runBlocking {
        val leads = data.leadRepository
        leads.createLead("Amina Kiosk", stageId = 1, tags = listOf("kiosk"), assignedTo = 7, value = 100.0, geo = null, deviceId = "d")
        leads.createLead("Baraka Hardware", stageId = 2, tags = listOf("hardware", "kiosk"), assignedTo = 8, value = 500.0, geo = null, deviceId = "d")
        leads.createLead("Chebet Salon", stageId = 1, tags = listOf("salon"), assignedTo = 7, value = 900.0, geo = null, deviceId = "d")
        val scope = CoroutineScope(Dispatchers.Default)
        // The first flow holds 7, and the onlyMine case below keeps exactly the two leads assigned
        // to 7.
        val store = RoomLeadsStore(data, scope, MutableStateFlow(7L), MutableStateFlow("d"))
        suspend fun names(filter: LeadFilter) = store.observeLeads(filter).first().map { it.name }

        // Upper-case "HARD" still finds "Baraka Hardware", so the query match ignores case.
        assertEquals(listOf("Baraka Hardware"), names(LeadFilter(query = " HARD")))
        assertEquals(listOf("Amina Kiosk", "Chebet Salon"), names(LeadFilter(stageIds = setOf(1), sort = LeadSort.NAME)))
        // Baraka carries both "hardware" and "kiosk", so sharing one tag with the filter is enough
        // to match.
        assertEquals(listOf("Amina Kiosk", "Baraka Hardware"), names(LeadFilter(tags = setOf("kiosk"), sort = LeadSort.NAME)))
        assertEquals(listOf("Chebet Salon", "Amina Kiosk"), names(LeadFilter(onlyMine = true, sort = LeadSort.VALUE)))
        // VALUE puts the highest value first: 900, then 500, then 100.
        assertEquals(listOf("Chebet Salon", "Baraka Hardware", "Amina Kiosk"), names(LeadFilter(sort = LeadSort.VALUE)))
        // All filters must hold at once: Chebet Salon passes stage 1, owner 7 and the letter "a",
        // but it fails the "kiosk" tag.
        assertEquals(listOf("Amina Kiosk"), names(LeadFilter(query = "a", stageIds = setOf(1), tags = setOf("kiosk"), onlyMine = true)))
        scope.cancel()
    }
}
