package com.elreno.smsai

import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun activateAgainstARefusingServerKeepsTheAppLocked() {
        server.enqueue(MockResponse().setBody("""{"valid": false, "reason": "device not registered"}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startupCheckDone()

        activity.findViewById<android.widget.EditText>(R.id.licenseUrlInput).setText(server.url("/").toString())
        activity.findViewById<android.view.View>(R.id.activateButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        val sent = server.takeRequest()
        assertEquals("/api/v1/license/check", sent.path)
        val json = JSONObject(sent.body.readUtf8())
        assertEquals("sms-ai-reply", json.getString("app_id"))
        assertEquals("2.0", json.getString("app_version"))
        assertEquals(DeviceInfo.deviceId(app), json.getString("device_id"))
        assertEquals("✗ Not licensed — device not registered — activate to unlock the app",
            activity.text(R.id.licenseStatusText))
        assertEquals("Not licensed — device not registered", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<android.view.View>(R.id.sendButton).isEnabled)
        assertFalse(LicenseManager.isLicensed)
    }

    @Test
    fun unreachableServerKeepsAValidLicenceOnlyThroughTheGracePeriod() = runBlocking {
        licensed()
        Settings.licenseServerUrl = server.url("/").toString()
        server.shutdown()
        val day = 86_400_000L
        Settings.offlineGraceDays = 3
        Settings.lastLicenseCheck = System.currentTimeMillis() - 2 * day
        assertTrue(LicenseManager.refresh(app).valid)
        assertTrue(LicenseManager.isLicensed)

        Settings.lastLicenseCheck = System.currentTimeMillis() - 4 * day
        val result = LicenseManager.refresh(app)
        assertFalse(result.valid)
        assertEquals("server_unreachable", result.reason)
        assertFalse(LicenseManager.isLicensed)
    }

    @Test
    fun licenceEndsAtItsStoredExpiry() {
        licensed()
        Settings.licenseExpiresAt = System.currentTimeMillis() + 60_000
        assertTrue(LicenseManager.isLicensed)
        Settings.licenseExpiresAt = System.currentTimeMillis() - 1
        assertFalse(LicenseManager.isLicensed)
    }

    @Test
    fun checkReadsEachIsoFormOfExpiresAt() = runBlocking {
        startupCheckDone()
        Settings.licenseServerUrl = server.url("/").toString()
        val forms = mapOf(
            "2027-03-01T10:00:00Z" to "2027-03-01T10:00:00Z",
            "2027-03-01T10:00:00.123Z" to "2027-03-01T10:00:00Z",
            "2027-03-01T10:00:00+02:00" to "2027-03-01T08:00:00Z",
            "2027-03-01T10:00:00+0200" to "2027-03-01T08:00:00Z",
        )
        for ((sent, instant) in forms) {
            server.enqueue(MockResponse().setBody("""{"valid": true, "expires_at": "$sent"}"""))
            assertEquals(sent, Instant.parse(instant).toEpochMilli(), LicenseManager.check(app).expiresAt)
        }
    }
}
