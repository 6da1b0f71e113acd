/*
 * Checks this device's license against a remote server and caches the result in Settings, along
 * with the LLM and booking configuration the server returns. check posts device identifiers and
 * turns the JSON reply into a LicenseResult without touching stored state. refresh wraps check: it
 * saves a successful result, or, when the call fails, falls back to cached values inside an
 * offline grace window. isLicensed, shouldRecheck and expiryText read only what refresh last
 * stored.
 */
package com.elreno.smsai

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LicenseManager {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Six hours, which is 21,600,000 ms, is the minimum age of the last check before shouldRecheck
     * asks for another.
     */
    private const val RE_CHECK_MS = 6 * 60 * 60 * 1000L
    private const val DAY_MS = 86_400_000L
    const val APP_ID = "sms-ai-reply"
    private const val APP_VERSION = "2.0"

    /**
     * The blocking call runs on the IO dispatcher. It throws on a blank server URL, a non-2xx
     * status or unparsable JSON, so the caller must handle failures.
     */
    suspend fun check(context: Context): LicenseResult = withContext(Dispatchers.IO) {
        val url = Settings.licenseServerUrl.trimEnd('/')
        if (url.isBlank()) throw RuntimeException("license server not configured")

        val body = JSONObject().apply {
            put("device_id", DeviceInfo.deviceId(context))
            // A missing MAC is sent as an empty string so the field is always present.
            put("mac_address", DeviceInfo.macAddress() ?: "")
            put("app_version", APP_VERSION)
            put("app_id", APP_ID)
        }

        val req = Request.Builder()
            .url("$url/api/v1/license/check")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(json))
            .build()

        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // The error message keeps only the first 120 characters of the body.
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}: ${text.take(120)}")
            val jo = JSONObject(text)
            val cfg = jo.optJSONObject("config")
            LicenseResult(
                valid = jo.optBoolean("valid", false),
                reason = if (jo.isNull("reason")) null else jo.optString("reason").ifBlank { null },
                expiresAt = parseIso(jo.optString("expires_at")),
                llmBaseUrl = cfg?.optString("llm_base_url").orEmpty().trimEnd('/'),
                llmApiKey = cfg?.optString("llm_api_key").orEmpty(),
                llmModel = cfg?.optString("llm_model").orEmpty(),
                systemPrompt = cfg?.optString("system_prompt").orEmpty(),
                replyDelay = cfg?.optLong("reply_delay", 2) ?: 2,
                offlineGraceDays = cfg?.optLong("offline_grace_days", 3) ?: 3,
                bookingEnabled = cfg?.optBoolean("booking_enabled", false) ?: false,
                serviceName = cfg?.optString("service_name").orEmpty(),
                updateUrl = cfg?.optString("update_url").orEmpty().trimEnd('/')
            )
        }
    }

    suspend fun refresh(context: Context): LicenseResult = withContext(Dispatchers.IO) {
        // Any failure of check, including malformed JSON, takes the same offline path as an
        // unreachable server.
        val result = runCatching { check(context) }.getOrNull()
        if (result != null) {
            Settings.lastLicenseCheck = System.currentTimeMillis()
            Settings.licenseValid = result.valid
            Settings.lastLicenseReason = result.reason.orEmpty()
            Settings.licenseExpiresAt = result.expiresAt ?: 0L
            Settings.offlineGraceDays = result.offlineGraceDays
            // Only a valid answer overwrites the LLM settings and an invalid one wipes them.
            // updateCheckUrl changes only for a non-blank value, and clearServerConfig leaves
            // booking, service name and update URL untouched.
            if (result.valid) {
                Settings.llmBaseUrl = result.llmBaseUrl
                Settings.llmApiKey = result.llmApiKey
                Settings.llmModel = result.llmModel
                Settings.llmSystemPrompt = result.systemPrompt
                Settings.llmReplyDelay = result.replyDelay
                Settings.bookingEnabled = result.bookingEnabled
                Settings.serviceName = result.serviceName
                if (result.updateUrl.isNotBlank()) Settings.updateCheckUrl = result.updateUrl
            } else {
                clearServerConfig()
            }
            return@withContext result
        }
        // Server unreachable — asume da gracia si todavía está dentro del periodo.
        val now = System.currentTimeMillis()
        // Grace needs an earlier valid check. With offlineGraceDays = 3, the window is 259,200,000
        // ms, so a valid check two days ago still returns the cached configuration.
        val withinGrace = Settings.licenseValid &&
            Settings.lastLicenseCheck > 0 &&
            (now - Settings.lastLicenseCheck) < Settings.offlineGraceDays * DAY_MS
        if (withinGrace) {
            return@withContext LicenseResult(
                valid = true,
                reason = null,
                expiresAt = Settings.licenseExpiresAt.takeIf { it > 0 },
                llmBaseUrl = Settings.llmBaseUrl,
                llmApiKey = Settings.llmApiKey,
                llmModel = Settings.llmModel,
                systemPrompt = Settings.llmSystemPrompt,
                replyDelay = Settings.llmReplyDelay,
                offlineGraceDays = Settings.offlineGraceDays
            )
        }
        // Stamping the check time and marking the license invalid here stops later grace fallbacks
        // until a successful check.
        Settings.licenseValid = false
        Settings.lastLicenseCheck = now
        Settings.lastLicenseReason = "server_unreachable"
        clearServerConfig()
        LicenseResult(false, "server_unreachable")
    }

    /**
     * A stored expiry of 0 means the license never expires.
     */
    val isLicensed: Boolean get() =
        Settings.licenseValid &&
            (Settings.licenseExpiresAt == 0L || Settings.licenseExpiresAt > System.currentTimeMillis())

    /**
     * A value of 0 from a device that has never checked always passes this test.
     */
    fun shouldRecheck(): Boolean =
        System.currentTimeMillis() - Settings.lastLicenseCheck > RE_CHECK_MS

    fun expiryText(): String {
        val at = Settings.licenseExpiresAt
        // Zero or negative values mean no expiry was stored.
        if (at <= 0) return "never"
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(at))
    }

    private fun clearServerConfig() {
        Settings.llmBaseUrl = ""
        Settings.llmApiKey = ""
        Settings.llmModel = ""
        Settings.llmSystemPrompt = ""
        // Reset to the same default reply delay of 2 that check uses.
        Settings.llmReplyDelay = 2
    }

    // Parsea una fecha ISO 8601 a epoch millis; devuelve null si no se puede.
    private fun parseIso(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            var s = iso.trim()
            // The rewrites produce the form the "Z" pattern parses. For example,
            // "12:30:45.123+02:00" becomes "12:30:45+0200", and "12:30:45" gets "Z", which then
            // becomes "+0000".
            s = s.replace(Regex("\\.\\d+"), "")
            if (!s.endsWith("Z") && !Regex("[+-]\\d{2}:?\\d{2}$").containsMatchIn(s)) s += "Z"
            s = s.replace("Z", "+0000")
            s = s.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            val fmt = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US
            )
            // Any parse failure, including a null result, is caught and gives null.
            fmt.parse(s)!!.time
        } catch (_: Throwable) {
            null
        }
    }
}
