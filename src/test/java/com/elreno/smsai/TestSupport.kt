package com.elreno.smsai

import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds; work on Dispatchers.IO goes on meanwhile. */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** SmsStore lives as long as the test JVM: each test starts from an empty saved log. */
fun emptyLog() {
    app.getSharedPreferences("smsai_log", 0).edit().putString("sms_log_v1", "[]").commit()
    SmsStore.load(app)
}

/**
 * The licence state as a valid licence checked just now leaves it: a try begins behind the
 * licence check. App's own start-up check (no server answers it) ends first.
 */
fun licensed() {
    waitUntil("start-up licence check") { Settings.lastLicenseCheck > 0 }
    Settings.licenseValid = true
    Settings.lastLicenseCheck = System.currentTimeMillis()
}

fun android.app.Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
