/*
 * Walks the in-app update flow against the stub's release settings. An offered release is
 * downloaded and handed to the package installer. A newer release then replaces the staged
 * download, and its own file is the one installed. Finally, a raised minimum client version makes
 * the app show Update required and stop pushing, so a queued stage change never reaches the
 * server.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.ui.state.LeadFilter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateGateTest : AppTest() {

    @Test
    fun aNewerReleaseDownloadsAndInstallsAndARequiredOneShowsTheGateAndStopsSync() {
        // Setting the release before sign-in means the app's first update check already sees the
        // offer.
        stub.setRelease(latestVersion = "1.2.0", versionCode = 3)
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        compose.onNodeWithContentDescription("Tap to sync now", substring = true).performClick()
        waitForText("Version 1.2.0 is ready")
        // The offered package downloads, passes its checksum and archive checks, and goes to the installer.
        compose.onNodeWithText("Download").performClick()
        waitForText("Install version 1.2.0")
        compose.onNodeWithText("Install version 1.2.0").performClick()
        val install = shadowOf(compose.activity).nextStartedActivity
        // The installer is opened with ACTION_VIEW and the APK MIME type, and both are checked
        // together as one pair.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // A newer release replaces the staged one: it is downloaded again, not the older file installed.
        stub.setRelease(latestVersion = "1.3.0", versionCode = 4)
        // Calling check with force = true makes the app look at the release again now. Download
        // reappearing shows the staged 1.2.0 file is no longer offered for install.
        graph.updates.check(force = true)
        waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        waitForText("Install version 1.3.0")
        compose.onNodeWithText("Install version 1.3.0").performClick()
        // The Intent's data URI ends with the new file's name, which shows the 1.3.0 download was
        // installed and not the staged 1.2.0 file.
        assertEquals("leadpulse-1.3.0.apk", shadowOf(compose.activity).nextStartedActivity.data!!.lastPathSegment)

        val lead = runBlocking { graph.leads.observeLeads(LeadFilter()).first { rows -> rows.any { it.name == "Peter Kamau" } } }
            .first { it.name == "Peter Kamau" }
        runBlocking { graph.leads.changeStage(lead.key, stageId = 5) }
        // The minimum version is raised only after the stage change is queued, so the next Sync
        // now runs into the gate with one mutation waiting.
        stub.setRelease(minClientVersion = "1.2.0")
        compose.onNodeWithText("Sync now").performClick()
        waitForText("Update required")

        // Calling syncNow directly, without the UI, checks that the gate also stops a sync started
        // from code.
        runBlocking { graph.sync.syncNow() }
        val uuid = stub.withStore { s -> s.table("leads").first { it.str("name") == "Peter Kamau" }.uuid!! }
        // The server still holds 4 rather than the 5 set locally, and the change remains as the
        // single pending mutation.
        assertEquals("4", stub.record("leads", uuid)!!["stage_id"]!!.jsonPrimitive.content)
        assertEquals(1, graph.sync.state.value.pendingMutations)
    }
}
