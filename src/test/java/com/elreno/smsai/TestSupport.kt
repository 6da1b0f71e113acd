/*
 * Helpers shared by the Robolectric tests. They wait on the main looper while background work
 * finishes, reset app state (the saved SMS log, the licence fields, the SMS service) and finish an
 * outgoing SMS as the radio would. waitUntil is what every other wait here is built on.
 */
package com.elreno.smsai

import android.app.Activity
import android.os.Looper
import android.telephony.SmsManager
import android.widget.TextView
import com.android.internal.telephony.ISms
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * A getter rather than a stored value, so each read gets the Application that Robolectric made for
 * the running test.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds; work on Dispatchers.IO goes on meanwhile. */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    // Ten-second deadline; past it, check throws IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Idling runs the main-looper tasks posted by background work, and the short sleep gives
        // that work time to move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // One more idle, so tasks posted in the same round that made done true also run before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** SmsStore lives as long as the test JVM: each test starts from an empty saved log. */
fun emptyLog() {
    // commit writes synchronously, so the load below reads the reset value and not the previous
    // test's log.
    app.getSharedPreferences("smsai_log", 0).edit().putString("sms_log_v1", "[]").commit()
    SmsStore.load(app)
}

/** App's own start-up licence check finds no server; its last step clears the model config. */
fun startupCheckDone() = waitUntil("start-up licence check") { Settings.prefs(app).contains("llm_reply_delay") }

/**
 * The licence state as a valid licence checked just now leaves it: a try begins behind the
 * licence check. App's own start-up check ends first.
 */
fun licensed() {
    // Waiting first keeps the start-up check's own writes from landing after the licence fields
    // set below.
    startupCheckDone()
    Settings.licenseValid = true
    Settings.lastLicenseCheck = System.currentTimeMillis()
}

/**
 * Waits for the SMS handed to SmsManager, then reports it sent as the radio would, and waits for
 * SmsSendReceiver to log it, so SmsOutbox goes on to its next message.
 */
fun sentText(): String {
    val sms = shadowOf(SmsManager.getDefault())
    waitUntil("an SMS sent") { sms.lastSentTextMessageParams != null }
    val sent = sms.lastSentTextMessageParams
    // Completing the sent PendingIntent with RESULT_OK delivers it as a successful send report.
    sent.sentIntent.send(app, Activity.RESULT_OK, null)
    // Matches on destination and OUT direction, so an incoming entry from the same number does not
    // count.
    waitUntil("the send logged") { SmsStore.all().any { it.address == sent.destinationAddress && it.direction == SmsEntry.Direction.OUT } }
    return "${sent.destinationAddress}: ${sent.text}"
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The phone's SMS service, which SmsManager.getDefault() asks for its subscription; nothing sent yet. */
fun smsService() {
    val binder = android.os.Binder()
    // The proxy answers every ISms call by return type: 1 for int, false for boolean, one shared
    // Binder for IBinder, null otherwise.
    val sms = java.lang.reflect.Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
        when (method.returnType) {
            Int::class.javaPrimitiveType -> 1
            Boolean::class.javaPrimitiveType -> false
            android.os.IBinder::class.java -> binder
            else -> null
        }
    } as ISms
    ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    ShadowServiceManager.setServiceAvailability("isms", true)
    // Clears any message left from an earlier test, so sentText waits for a new one.
    shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
}
