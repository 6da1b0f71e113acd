/*
 * Tests the update flow against a MockWebServer. MainActivity asks the check URL for a release and
 * offers a dialog when its version code is newer. On confirmation it downloads the APK into the
 * cache and starts the installer with a content URI. Direct calls cover checkUpdate and download
 * failures. The server answers requests with responses in the order they were enqueued.
 */
package com.elreno.smsai

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import java.io.File
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = MockWebServer()
    /**
     * 200,000 bytes in a repeating 0..255 pattern, so a truncated or reordered download fails the
     * byte comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }

    @Before
    fun pointAtServer() {
        // MockWebServer.url starts the server if needed; the URL is set before any activity opens
        // so its check reaches this server.
        Settings.updateCheckUrl = server.url("/").toString()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Per the last tests, version code 2 matches the installed build and 3 is newer.
     */
    private fun release(versionCode: Int) = MockResponse().setBody("""{"version_code": $versionCode,
        "version_name": "2.1", "changelog": "Faster replies", "apk_url": "${server.url("/files/v2.1.apk")}"}""")

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        // The first response answers the update check, the second the APK download.
        server.enqueue(release(3))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        // Without install permission the flow would not reach the installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open()
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update available — v2.1", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Faster replies", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("/api/v1/update/check?app_id=sms-ai-reply", server.takeRequest().path)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peek leaves the intent queued for the nextStartedActivity read below.
        waitUntil("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.elreno.smsai.fileprovider/updates/sms-ai-reply-2.1.apk", install.data.toString())
        // Masking tests only the read-grant bit, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, File(app.cacheDir, "updates/sms-ai-reply-2.1.apk").readBytes())
        val progress = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The single notification ends at 100, so progress reached completion.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS))

        open()
        // The count stays 2 (check plus download), so the reopened activity made no new request.
        assertEquals("a second open within 12 hours asks nothing", 2, server.requestCount)
    }

    @Test
    fun updateFoundAfterTheScreenIsGoneShowsNoDialog() {
        // The one-second body delay lets the activity be destroyed before the release arrives.
        server.enqueue(release(3).setBodyDelay(1, java.util.concurrent.TimeUnit.SECONDS))
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        server.takeRequest()
        // 1.5 s outlasts the delay; idling then runs whatever result was posted back.
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun checkUpdateGivesNullUnlessTheReleaseIsNewerAndReachable() {
        server.enqueue(release(2))
        assertNull("same version as installed", UpdateManager.checkUpdate(app))
        server.enqueue(MockResponse().setResponseCode(404))
        assertNull("no release", UpdateManager.checkUpdate(app))
        // After shutdown the connection fails; an empty URL then means no server is configured.
        server.shutdown()
        assertNull("unreachable", UpdateManager.checkUpdate(app))
        Settings.updateCheckUrl = ""
        assertNull("no update server", UpdateManager.checkUpdate(app))
    }

    @Test
    fun failedDownloadGivesNullAndLeavesNoFile() {
        val info = UpdateManager.UpdateInfo(3, "2.1", "", server.url("/files/v2.1.apk").toString())
        server.enqueue(MockResponse().setResponseCode(404))
        assertNull(UpdateManager.download(app, info) {})
        // The body starts and then the socket drops, so a partial file is written before the
        // failure; the assertion below shows it is removed.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        assertNull(UpdateManager.download(app, info) {})
        assertFalse(File(app.cacheDir, "updates/sms-ai-reply-2.1.apk").exists())
    }
}
