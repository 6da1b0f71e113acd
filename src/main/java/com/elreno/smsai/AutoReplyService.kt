package com.elreno.smsai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.CalendarContract
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that answers each incoming SMS (handed on by SmsReceiver) with a reply from
 * the AI model that the licence configured, one message at a time.
 */
class AutoReplyService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val oneAtATime = Mutex()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(ONGOING_ID, notification(this, "Auto-reply is on", "Waiting for incoming SMS…")
            .setOngoing(true).build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val from = intent?.getStringExtra(EXTRA_FROM).orEmpty()
        val body = intent?.getStringExtra(EXTRA_BODY).orEmpty()
        if (from.isNotBlank() && body.isNotBlank()) {
            scope.launch { oneAtATime.withLock { answer(from, body) } }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun answer(from: String, body: String) {
        if (!Settings.autoReplyEnabled) return
        if (LicenseManager.shouldRecheck()) LicenseManager.refresh(this)
        if (!LicenseManager.isLicensed) return
        if (from in Settings.ignoreList.split(Regex("[,\\s]+"))) return

        val reply = try {
            val booked = if (Settings.bookingEnabled) runCatching { book(from, body) }.getOrNull() else null
            val prompt = Settings.activeSystemPrompt + (booked?.let { "\n$it" } ?: "")
            askModel(prompt, SmsStore.recentFrom(from))
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                SmsStore.add(this@AutoReplyService, SmsEntry.Direction.OUT, "(app)",
                    "✗ auto-reply to $from failed: ${t.message}", "error")
            }
            return
        }
        delay(Settings.activeReplyDelay * 1000)
        SmsOutbox.enqueue(this, from, reply, "auto")
        val notifications = NotificationManagerCompat.from(this)
        if (Settings.notifyOnReply && notifications.areNotificationsEnabled()) {
            notifications.notify(REPLIED_ID, notification(this, "Auto-replied to $from", reply).build())
        }
    }

    /** OpenAI-style chat completion: the system prompt, then the conversation with the sender. */
    private fun askModel(prompt: String, conversation: List<SmsEntry>): String {
        val base = Settings.activeBaseUrl
        if (base.isBlank() || Settings.activeModel.isBlank()) throw IOException("no AI model configured")
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", prompt))
        conversation.forEach {
            val role = if (it.direction == SmsEntry.Direction.IN) "user" else "assistant"
            messages.put(JSONObject().put("role", role).put("content", it.body))
        }
        val payload = JSONObject().put("model", Settings.activeModel).put("messages", messages)
        val req = Request.Builder()
            .url("$base/chat/completions")
            .header("Authorization", "Bearer ${Settings.activeApiKey}")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}: ${text.take(120)}")
            val reply = JSONObject(text).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").optString("content").trim()
            if (reply.isEmpty()) throw IOException("empty reply")
            return reply
        }
    }

    /**
     * Books the day that [body] names as an all-day event in the first calendar, and returns the
     * line that tells the model so; null when no day is named or there is no calendar.
     */
    private fun book(from: String, body: String): String? {
        val day = DateParser.parse(body) ?: return null
        val calendarId = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
        // All-day events start at midnight UTC of their date.
        val local = Calendar.getInstance().apply { timeInMillis = day }
        val start = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "${Settings.serviceName} — $from")
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, start + DateParser.DAY_MS)
            put(CalendarContract.Events.ALL_DAY, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
        }) ?: return null
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(day))
        return "$date is now booked for ${Settings.serviceName} with this sender; confirm that day in your reply."
    }

    companion object {
        private const val EXTRA_FROM = "from"
        private const val EXTRA_BODY = "body"
        private const val ONGOING_ID = 1
        private const val REPLIED_ID = 2
        const val CHANNEL_ID = "smsai"

        /** Starts the service with a message to answer; an empty [from] or [body] only starts it. */
        fun enqueueMessage(context: Context, from: String, body: String) {
            ContextCompat.startForegroundService(context, Intent(context, AutoReplyService::class.java)
                .putExtra(EXTRA_FROM, from).putExtra(EXTRA_BODY, body))
        }

        /** A notification on the app's own channel, which is made on first use. */
        fun notification(context: Context, title: String, text: String): NotificationCompat.Builder {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
        }
    }
}
