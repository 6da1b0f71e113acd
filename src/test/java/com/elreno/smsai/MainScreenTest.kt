package com.elreno.smsai

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import com.google.android.material.materialswitch.MaterialSwitch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val smsPermissions = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
        Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)

    @Before
    fun start() {
        emptyLog()
        smsService()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun sendByHandQueuesTheSmsAndLogsItsResult() {
        licensed()
        shadowOf(app).grantPermissions(*smsPermissions)
        val screen = open().get()
        screen.type(R.id.recipientInput, " +15557654321 ")
        screen.type(R.id.messageInput, "See you at 5")
        screen.click(R.id.sendButton)

        assertEquals("+15557654321: See you at 5", sentText())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen.text(R.id.logText), Regex("OUT ▶ ✓ \\+15557654321\n   See you at 5").containsMatchIn(screen.text(R.id.logText)))

        val long = "See you at 5. ".repeat(30).trim()
        screen.type(R.id.messageInput, long)
        screen.click(R.id.sendButton)
        val sms = shadowOf(android.telephony.SmsManager.getDefault())
        waitUntil("a long SMS sent") { sms.lastSentMultipartTextMessageParams != null }
        sms.lastSentMultipartTextMessageParams.sentIntents.forEach { it.send(app, android.app.Activity.RESULT_OK, null) }
        waitUntil("the long send logged") { SmsStore.all().any { it.body == long } }
        assertEquals("one OUT entry for a message sent in parts", 1, SmsStore.all().count { it.body == long })
    }

    @Test
    fun sendRefusesEmptyFieldsALockedAppAndMissingPermission() {
        val screen = open().get()
        screen.click(R.id.sendButton)
        assertEquals("Enter a recipient and message", ShadowToast.getTextOfLatestToast())
        screen.type(R.id.recipientInput, "+15557654321")
        screen.type(R.id.messageInput, "hi")
        screen.click(R.id.sendButton)
        assertEquals("App locked — activate the license first", ShadowToast.getTextOfLatestToast())
        licensed()
        screen.click(R.id.sendButton)
        assertEquals("SMS permission required first", ShadowToast.getTextOfLatestToast())
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        assertEquals(null, shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams)
    }

    @Test
    fun saveStoresTheSettingsShownOnTheNextOpen() {
        licensed()
        val screen = open().get()
        screen.type(R.id.licenseUrlInput, "http://127.0.0.1:8081/")
        screen.type(R.id.delayInput, "soon")
        screen.type(R.id.ignoreInput, "+15550001, +15550002")
        screen.click(R.id.saveButton)

        val again = open().get()
        assertEquals("http://127.0.0.1:8081", again.text(R.id.licenseUrlInput))
        assertEquals("2", again.text(R.id.delayInput))
        assertEquals("+15550001, +15550002", again.text(R.id.ignoreInput))
    }

    @Test
    fun grantAsksForTheMissingPermissionsAndHidesOnceGranted() {
        val screen = open().get()
        assertEquals("Missing permissions: RECEIVE_SMS, READ_SMS, SEND_SMS, POST_NOTIFICATIONS", screen.text(R.id.statusText))
        screen.click(R.id.grantButton)
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(smsPermissions.toList(), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*smsPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(smsPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals("Permissions OK. Flip the switch to arm auto-reply.", screen.text(R.id.statusText))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.grantButton).visibility)
    }

    @Test
    fun autoReplySwitchStartsAndStopsTheServiceAndALockedAppTurnsItOff() {
        licensed()
        shadowOf(app).grantPermissions(*smsPermissions)
        val controller = open()
        val screen = controller.get()
        val switch = screen.findViewById<MaterialSwitch>(R.id.autoReplySwitch)
        switch.isChecked = true
        assertTrue(Settings.autoReplyEnabled)
        assertEquals(AutoReplyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Auto-reply armed. Waiting for incoming SMS…", screen.text(R.id.statusText))
        switch.isChecked = false
        assertEquals(AutoReplyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        switch.isChecked = true
        Settings.licenseValid = false
        controller.pause().resume()
        assertFalse(switch.isChecked)
        assertFalse(Settings.autoReplyEnabled)
    }

    @Test
    fun logShowsNewEntriesAtOnceTheLast40OfTheNewest120Kept() {
        val screen = open().get()
        for (i in 1..125) SmsStore.add(app, SmsEntry.Direction.IN, "+15550001", "msg %03d".format(i))
        val log = screen.text(R.id.logText)
        assertTrue(log, "msg 125" in log && "msg 086" in log && "msg 085" !in log)
        val saved = JSONArray(app.getSharedPreferences("smsai_log", 0).getString("sms_log_v1", null))
        assertEquals(120, saved.length())
        assertEquals("msg 006", saved.getJSONObject(0).getString("body"))
    }
}
