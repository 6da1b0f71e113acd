/*
 * Main screen of the SMS auto-reply app: it loads stored Settings into its inputs, runs license
 * activation, asks for permissions, queues manual SMS sends and shows a log drawn from SmsStore.
 * onCreate binds the views, attaches the handlers, subscribes renderLog to SmsStore, then
 * refreshes the permission and license views and may start an update check. onResume repeats those
 * refreshes and restarts the auto-reply service while it is enabled. License state gates the
 * screen: an unlicensed result disables the controls and turns auto-reply off. License refresh and
 * update work run on Dispatchers.IO and switch to Main before touching views.
 */
package com.elreno.smsai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var grantButton: Button
    private lateinit var licenseStatusText: TextView
    private lateinit var serverConfigText: TextView
    private lateinit var logText: TextView

    // Device info + license activation
    private lateinit var deviceInfoText: TextView
    private lateinit var activateButton: Button
    private lateinit var licenseUrlInput: EditText

    // Settings and manual send controls
    private lateinit var autoReplySwitch: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var delayInput: EditText
    private lateinit var ignoreInput: EditText
    private lateinit var recipientInput: EditText
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button

    /**
     * Registered as a property initializer, so it exists before the activity starts. The callback
     * ignores the grant map and simply re-reads the current permission state.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refreshPermissionUi() }

    /**
     * 24-hour clock time only, so log lines from different days show no date.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Kept as one instance so the same listener can be removed again in onDestroy.
    private val logListener: (SmsEntry) -> Unit = { renderLog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        autoReplySwitch = findViewById(R.id.autoReplySwitch)
        statusText = findViewById(R.id.statusText)
        grantButton = findViewById(R.id.grantButton)
        deviceInfoText = findViewById(R.id.deviceInfoText)
        licenseUrlInput = findViewById(R.id.licenseUrlInput)
        activateButton = findViewById(R.id.activateButton)
        licenseStatusText = findViewById(R.id.licenseStatusText)
        serverConfigText = findViewById(R.id.serverConfigText)
        delayInput = findViewById(R.id.delayInput)
        ignoreInput = findViewById(R.id.ignoreInput)
        recipientInput = findViewById(R.id.recipientInput)
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        logText = findViewById(R.id.logText)

        // Auto-reply switch (purely local operational choice).
        autoReplySwitch.setOnCheckedChangeListener(null)
        // At this point the switch has no listener, so restoring the saved state cannot start or
        // stop the service. The real handler is attached only on the next line.
        autoReplySwitch.isChecked = Settings.autoReplyEnabled
        // Settings is written before refreshPermissionUi, because the status text reads
        // Settings.autoReplyEnabled. A failure to stop the service is swallowed.
        autoReplySwitch.setOnCheckedChangeListener { _, checked ->
            Settings.autoReplyEnabled = checked
            refreshPermissionUi()
            if (checked) {
                startAutoReplyService()
            } else {
                try { stopService(Intent(this, AutoReplyService::class.java)) } catch (_: Throwable) {}
            }
        }

        // Device info + license URL
        deviceInfoText.text = DeviceInfo.displayFingerprint(this)
        licenseUrlInput.setText(Settings.licenseServerUrl)
        delayInput.setText(Settings.replyDelaySeconds.toString())
        ignoreInput.setText(Settings.ignoreList)

        // The typed URL is saved first, and the button stays disabled until the result is
        // rendered, so taps cannot overlap refreshes. Unlike checkForUpdates, this scope is not
        // tied to the activity lifecycle.
        activateButton.setOnClickListener {
            Settings.licenseServerUrl = licenseUrlInput.text.toString()
            activateButton.isEnabled = false
            licenseStatusText.text = "Checking…"
            CoroutineScope(Dispatchers.IO).launch {
                val result = LicenseManager.refresh(this@MainActivity)
                withContext(Dispatchers.Main) {
                    renderLicense(result)
                    activateButton.isEnabled = true
                    // A null reason shows as "unknown".
                    val msg = if (result.valid) "License valid — LLM config updated"
                              else "Not licensed — ${result.reason ?: "unknown"}"
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            Settings.licenseServerUrl = licenseUrlInput.text.toString()
            // Blank or non-numeric text falls back to 2, so "abc" becomes 2 and "5" becomes 5. A
            // negative number such as "-1" is kept as typed.
            Settings.replyDelaySeconds = delayInput.text.toString().toLongOrNull() ?: 2L
            Settings.ignoreList = ignoreInput.text.toString()
            Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
        }

        // Only permissions still missing are requested. When none are missing, the tap does
        // nothing.
        grantButton.setOnClickListener {
            val needed = neededPermissions()
            if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
        }

        // Checks run in order: trimmed fields not empty, then license, then SEND_SMS. A missing
        // permission starts the grant flow through the grant button's own handler.
        sendButton.setOnClickListener {
            val number = recipientInput.text.toString().trim()
            val message = messageInput.text.toString().trim()
            if (number.isEmpty() || message.isEmpty()) {
                Toast.makeText(this, "Enter a recipient and message", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Manual send is subject to the same license lock.
            if (!LicenseManager.isLicensed) {
                Toast.makeText(this, "App locked — activate the license first", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (!hasSmsPermission()) {
                Toast.makeText(this, "SMS permission required first", Toast.LENGTH_SHORT).show()
                grantButton.performClick()
                return@setOnClickListener
            }
            // These are informational "(app)" entries. "✓ queued" is written once enqueue returns,
            // which means queued, not delivered.
            appendLog("→ sending to $number")
            SmsOutbox.enqueue(this, number, message, "manual")
            appendLog("✓ queued to $number")
        }

        // The log shows every message read from the shared SmsStore.
        renderLog()
        // Registered once per onCreate and removed in onDestroy using the same logListener
        // instance.
        SmsStore.addListener(logListener)

        refreshPermissionUi()
        refreshLicenseUi()
        // Called only from onCreate, so resuming the screen never triggers an update check.
        checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        refreshPermissionUi()
        renderLog()           // reflects any replies sent while we were backgrounded
        refreshLicenseUi()
        // Runs on every resume while enabled, so the service is started again after the app
        // returns from the background.
        if (Settings.autoReplyEnabled) startAutoReplyService()
    }

    private fun startAutoReplyService() {
        // Any Throwable from the start is logged under "SmsAi" and swallowed, so a failed start
        // leaves the screen running.
        try { AutoReplyService.enqueueMessage(this, "", "") }
        catch (t: Throwable) { android.util.Log.w("SmsAi", "auto-reply service start failed", t) }
    }

    override fun onDestroy() {
        SmsStore.removeListener(logListener)
        super.onDestroy()
    }

    // ------------------------------------------------------------------ updates

    private fun checkForUpdates() {
        // Rate-limit to once every 12 hours.
        if (System.currentTimeMillis() - Settings.lastUpdateCheck < 12 * 3600_000L) return
        // The time is stored before the check runs, so even a failed check waits another 12 hours
        // (43,200,000 ms).
        Settings.lastUpdateCheck = System.currentTimeMillis()

        // Tied to this screen: a check that ends after it is destroyed shows no dialog.
        lifecycleScope.launch(Dispatchers.IO) {
            val info = UpdateManager.checkUpdate(applicationContext)
            if (info != null) {
                // A null result means no dialog is shown. The dialog is built on Main because it
                // needs the UI thread.
                withContext(Dispatchers.Main) { showUpdateDialog(info) }
            }
        }
    }

    /**
     * A blank changelog is replaced by a generic message.
     */
    private fun showUpdateDialog(info: UpdateManager.UpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle("Update available — v${info.versionName}")
            .setMessage(info.changelog.ifBlank { "A new version of SMS AI Reply is available." })
            .setPositiveButton("Update") { _, _ ->
                startUpdateDownload(info)
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Without install permission, the user is sent to this package's unknown-sources settings and
     * the download is skipped. They must tap Update again from a later dialog.
     */
    private fun startUpdateDownload(info: UpdateManager.UpdateInfo) {
        // Check if we can install from unknown sources
        if (!UpdateManager.canInstall(this)) {
            Toast.makeText(this, "Enable 'Install unknown apps' for this app to install updates", Toast.LENGTH_LONG).show()
            val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:$packageName"))
            startActivity(intent)
            return
        }

        // The download runs on IO. Progress callbacks are posted to the UI thread, and a null APK
        // ends in a failure toast instead of an install.
        CoroutineScope(Dispatchers.IO).launch {
            val apk = UpdateManager.download(this@MainActivity, info) { pct ->
                runOnUiThread { UpdateManager.showProgress(this@MainActivity, pct) }
            }
            if (apk != null) {
                withContext(Dispatchers.Main) {
                    UpdateManager.install(this@MainActivity, apk)
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Update download failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ------------------------------------------------------------------ license UI

    private fun refreshLicenseUi() {
        // Uses the stored LicenseManager state, while renderLicense uses a fresh result. With no
        // licence and a blank stored reason, the text reads "✗ Not licensed — activate to unlock
        // the app".
        val licensed = LicenseManager.isLicensed
        licenseStatusText.text = if (licensed)
            "✓ Licensed — expires ${LicenseManager.expiryText()}"
        else
            "✗ Not licensed" + (if (Settings.lastLicenseReason.isNotBlank()) " — ${Settings.lastLicenseReason}" else "") + " — activate to unlock the app"
        setControlsEnabled(licensed)
        renderServerConfig()
    }

    private fun setControlsEnabled(enabled: Boolean) {
        autoReplySwitch.isEnabled = enabled
        delayInput.isEnabled = enabled
        ignoreInput.isEnabled = enabled
        recipientInput.isEnabled = enabled
        messageInput.isEnabled = enabled
        sendButton.isEnabled = enabled
        findViewById<Button>(R.id.saveButton).isEnabled = enabled
        // Unchecking the switch fires its onCreate listener when it was on, which also stops the
        // service and refreshes the permission text. Settings is then set to false directly, which
        // also covers a switch that was already unchecked.
        if (!enabled) {
            // Locked app: auto-reply must not run.
            autoReplySwitch.isChecked = false
            Settings.autoReplyEnabled = false
        }
    }

    private fun renderLicense(result: LicenseResult) {
        licenseStatusText.text = if (result.valid)
            "✓ Licensed — expires ${LicenseManager.expiryText()}"
        else {
            // A null reason falls back to the last stored reason. If that is blank too, the reason
            // segment is omitted.
            val reason = result.reason ?: Settings.lastLicenseReason
            "✗ Not licensed" + (if (reason.isNotBlank()) " — $reason" else "") + " — activate to unlock the app"
        }
        setControlsEnabled(result.valid)
        renderServerConfig()
    }

    private fun renderServerConfig() {
        // Shown only when licensed and a base URL is stored. The prompt is cut to 90 characters,
        // and "…" is appended even when it is shorter.
        serverConfigText.text = if (LicenseManager.isLicensed && Settings.activeBaseUrl.isNotBlank())
            buildString {
                append("Base URL: ${Settings.activeBaseUrl}\n")
                append("Model: ${Settings.activeModel}\n")
                append("Prompt: ${Settings.activeSystemPrompt.take(90)}…")
                if (Settings.bookingEnabled) append("\nBooking: ${Settings.serviceName} (enabled)")
            }
        else "No server configuration yet. Activate to fetch it."
    }

    // ------------------------------------------------------------------ permissions

    private fun neededPermissions(): List<String> {
        // The three SMS permissions are always required. POST_NOTIFICATIONS is added on API 33+,
        // and the calendar pair is added only when booking is on. Only those not yet granted are
        // returned, so on API 34 with booking off and SMS granted, the result is at most
        // [POST_NOTIFICATIONS].
        val list = mutableListOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
        )
        if (Build.VERSION.SDK_INT >= 33) list.add(Manifest.permission.POST_NOTIFICATIONS)
        if (Settings.bookingEnabled) {
            list.add(Manifest.permission.WRITE_CALENDAR)
            list.add(Manifest.permission.READ_CALENDAR)
        }
        return list.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Only SEND_SMS is checked, so a manual send can proceed while RECEIVE_SMS or READ_SMS is
     * still missing.
     */
    private fun hasSmsPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED

    private fun refreshPermissionUi() {
        val missing = neededPermissions()
        if (missing.isEmpty()) {
            grantButton.visibility = View.GONE
            statusText.text = if (Settings.autoReplyEnabled)
                "Auto-reply armed. Waiting for incoming SMS…"
            else
                "Permissions OK. Flip the switch to arm auto-reply."
        } else {
            grantButton.visibility = View.VISIBLE
            // For example, "Missing permissions: READ_SMS, POST_NOTIFICATIONS".
            statusText.text = "Missing permissions: " +
                    missing.joinToString(", ") { it.removePrefix("android.permission.") }
        }
    }

    /** Renders the last 40 entries of the shared SmsStore, IN and OUT. */
    private fun renderLog() {
        val sb = StringBuilder()
        // Entries keep the order SmsStore.all() returns, and only the final 40 are taken.
        SmsStore.all().takeLast(40).forEach { e ->
            // Informational "(app)" lines show plain.
            if (e.address == "(app)") {
                sb.append("${timeFmt.format(Date(e.timestamp))} ${e.body}\n")
                return@forEach
            }
            val arrow = if (e.direction == SmsEntry.Direction.IN) "◀ IN " else "OUT ▶"
            // "error" maps to ✗ and "sending" to …, while any other status, including "ok", shows
            // ✓.
            val mark = when (e.status) {
                "error" -> "✗"
                "sending" -> "…"   // send in progress
                else -> "✓"
            }
            sb.append("${timeFmt.format(Date(e.timestamp))} $arrow $mark ${e.address}\n")
            // Bodies are cut to 140 characters, and each message is followed by a blank line.
            sb.append("   ${e.body.take(140)}\n\n")
        }
        // An empty store, or no entries at all, shows a placeholder instead of blank text.
        if (sb.isEmpty()) sb.append("No messages yet.\n")
        logText.text = sb.toString()
    }

    /**
     * Status is "error" only for lines beginning with "✗"; every other line is stored as "ok".
     */
    private fun appendLog(line: String) {
        // Write informational lines into the shared store so they appear (in
        // order) alongside real messages. "(app)" entries render plain above.
        SmsStore.add(this, SmsEntry.Direction.OUT, "(app)", line,
            if (line.startsWith("✗")) "error" else "ok")
    }
}
