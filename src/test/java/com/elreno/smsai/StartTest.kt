package com.elreno.smsai

import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensLockedShowingDeviceSettingsAndMissingPermissions() {
        emptyLog()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.text(R.id.deviceInfoText), activity.text(R.id.deviceInfoText).matches(Regex("MAC: .+ · ID: .*")))
        assertEquals("https://license.vendor.example", activity.text(R.id.licenseUrlInput))
        assertEquals("2", activity.text(R.id.delayInput))
        assertEquals("", activity.text(R.id.ignoreInput))
        assertEquals("No messages yet.\n", activity.text(R.id.logText))
        assertEquals("Missing permissions: RECEIVE_SMS, READ_SMS, SEND_SMS, POST_NOTIFICATIONS",
            activity.text(R.id.statusText))
        assertTrue(activity.text(R.id.licenseStatusText),
            activity.text(R.id.licenseStatusText).matches(Regex("✗ Not licensed.* — activate to unlock the app")))
        assertFalse(activity.findViewById<MaterialSwitch>(R.id.autoReplySwitch).isEnabled)
        assertFalse(activity.findViewById<android.view.View>(R.id.sendButton).isEnabled)
        // App's start-up check finds no licence server and fails quietly.
        startupCheckDone()
        assertEquals("server_unreachable", Settings.lastLicenseReason)
        assertFalse(LicenseManager.isLicensed)
    }
}
