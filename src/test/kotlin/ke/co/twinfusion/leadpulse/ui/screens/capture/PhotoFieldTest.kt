/*
 * Follows a photo from the camera field to the server. The test fakes the camera app by writing a
 * small JPEG into the output Uri the app asked for and answering RESULT_OK. It then saves the
 * visit and syncs. The upload runs as WorkManager work after the sync, so the test polls the stub
 * until a media row for the lead appears, then compares the stored bytes with the photo.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import ke.co.twinfusion.leadpulse.stub.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PhotoFieldTest : CaptureTest() {

    @Test
    fun aPhotoTakenForTheFieldIsAttachedToTheLeadAndUploaded() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A phone on a working network: WorkManager's CONNECTED needs a validated one to run the upload.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, caps)
        openForm("Home solar visit")
        waitForText("Photo of the roof")
        type("Full name *", "Akinyi Odhiambo")
        type("Phone *", "+254755666777")

        // The camera app writes into the target the app hands it, then answers RESULT_OK.
        compose.onNodeWithText("Camera").performClick()
        val shadow = shadowOf(compose.activity)
        // Robolectric records the started intent instead of launching a camera, and this takes the
        // latest one.
        val request = shadow.nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val target = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A blank 4 by 3 JPEG is encoded with ImageIO on the JVM, and its bytes are kept for the
        // final comparison.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // The file is written into filesDir/media under the Uri's last segment, which is where the
        // app's target is taken to point.
        File(File(compose.activity.filesDir, "media"), target.lastPathSegment!!).writeBytes(photo)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent())
        // The test waits for the field's 1 of 2 text before moving on.
        waitForText("1 of 2")
        finishVisit()

        waitForText("Market stall sign-up")
        // The sync pushes the lead, then asks WorkManager for the upload (presign, PUT, confirm).
        runBlocking { graph.sync.syncNow() }
        // The pushed lead's uuid is what links its media row.
        val leadUuid = stub.withStore { s -> s.table("leads").single { it.str("name") == "Akinyi Odhiambo" }.uuid }
        val end = System.currentTimeMillis() + 15_000
        // Polls for at most 15 s. waitForIdle lets the app's queued work move on between reads.
        while (stub.withStore { s -> s.table("media").none { it.str("lead_uuid") == leadUuid } }) {
            check(System.currentTimeMillis() < end) { "No media uploaded for lead $leadUuid" }
            compose.waitForIdle()
            Thread.sleep(100)
        }
        // mediaBytes is keyed by the media row's uuid and holds the uploaded bytes.
        val uploaded = stub.withStore { s -> s.mediaBytes[s.table("media").single { it.str("lead_uuid") == leadUuid }.uuid] }
        assertArrayEquals(photo, uploaded)
    }
}
