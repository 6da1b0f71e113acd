/*
 * Sets up process-wide state when the app starts: it publishes a global context, calls
 * SmsStore.load, refreshes the license off the main thread, and on devices below Android 12 with
 * auto-reply on, enqueues empty-text work for AutoReplyService.
 */
package com.elreno.smsai

import android.app.Application
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class App : Application() {
    companion object { lateinit var app: Context; private set }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below, since reading the lateinit app earlier throws.
        app = this
        SmsStore.load(this)

        // Check license silently on startup
        CoroutineScope(Dispatchers.IO).launch {
            // Errors are swallowed, and startup does not wait for this.
            runCatching { LicenseManager.refresh(this@App) }
        }

        if (Settings.autoReplyEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Any exception is discarded so onCreate still completes.
            runCatching { AutoReplyService.enqueueMessage(this, "", "") }
        }
    }
}
