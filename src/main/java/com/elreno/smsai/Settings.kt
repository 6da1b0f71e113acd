/*
 * A singleton that keeps the app's configuration in one private SharedPreferences file, reached
 * through the app-wide App.app context on every read and write, so that context must be set before
 * any property is used. Each property reads its own key with a default and writes it back with
 * apply(). Setters tidy some values: URLs are trimmed and lose trailing slashes, and delays and
 * grace days are clamped. The read-only active* properties give the values used for replies.
 */
package com.elreno.smsai

import android.content.Context
import android.content.SharedPreferences

object Settings {
    private const val PREFS = "smsai_settings"

    /**
     * Takes any context, but every property below passes App.app, so they all share one
     * preferences file.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var autoReplyEnabled: Boolean
        get() = prefs(App.app).getBoolean("auto_reply", false)
        set(v) = prefs(App.app).edit().putBoolean("auto_reply", v).apply()

    // ── Licensing ──
    var licenseServerUrl: String
        get() = prefs(App.app).getString("license_server_url", "https://license.vendor.example") ?: ""
        set(v) = prefs(App.app).edit().putString("license_server_url", v.trim().trimEnd('/')).apply()

    /**
     * Defaults to false until a value is stored.
     */
    var licenseValid: Boolean
        get() = prefs(App.app).getBoolean("license_valid", false)
        set(v) = prefs(App.app).edit().putBoolean("license_valid", v).apply()

    /**
     * Reads as 0 until a value is stored; this class does not fix a unit.
     */
    var licenseExpiresAt: Long
        get() = prefs(App.app).getLong("license_expires_at", 0L)
        set(v) = prefs(App.app).edit().putLong("license_expires_at", v).apply()

    var lastLicenseCheck: Long
        get() = prefs(App.app).getLong("last_license_check", 0L)
        set(v) = prefs(App.app).edit().putLong("last_license_check", v).apply()

    var lastLicenseReason: String
        get() = prefs(App.app).getString("last_license_reason", "") ?: ""
        set(v) = prefs(App.app).edit().putString("last_license_reason", v).apply()

    // Offline grace period in days, kept within 0..90.
    var offlineGraceDays: Long
        get() = prefs(App.app).getLong("offline_grace_days", 3L)
        set(v) = prefs(App.app).edit().putLong("offline_grace_days", v.coerceIn(0, 90)).apply()

    var llmBaseUrl: String
        get() = prefs(App.app).getString("llm_base_url", "") ?: ""
        set(v) = prefs(App.app).edit().putString("llm_base_url", v.trim().trimEnd('/')).apply()

    var llmApiKey: String
        get() = prefs(App.app).getString("llm_api_key", "") ?: ""
        set(v) = prefs(App.app).edit().putString("llm_api_key", v.trim()).apply()

    var llmModel: String
        get() = prefs(App.app).getString("llm_model", "") ?: ""
        set(v) = prefs(App.app).edit().putString("llm_model", v.trim()).apply()

    /**
     * Unlike the other text settings, the setter stores the prompt as given, without trimming.
     */
    var llmSystemPrompt: String
        get() = prefs(App.app).getString(
            "llm_system_prompt",
            "You are a helpful SMS assistant. Reply in the same language as the " +
                "incoming message, keep replies under 160 characters, plain text only.",
        ) ?: ""
        set(v) = prefs(App.app).edit().putString("llm_system_prompt", v).apply()

    /**
     * Clamped on write, so 300 is saved as 120 and -5 as 0; a value of 0 makes activeReplyDelay
     * use replyDelaySeconds.
     */
    var llmReplyDelay: Long // seconds
        get() = prefs(App.app).getLong("llm_reply_delay", 2L)
        set(v) = prefs(App.app).edit().putLong("llm_reply_delay", v.coerceIn(0, 120)).apply()

    // Values the AI replies with; taken from the llm* settings above.
    val activeBaseUrl: String get() = llmBaseUrl
    val activeApiKey: String get() = llmApiKey
    val activeModel: String get() = llmModel
    val activeSystemPrompt: String get() = llmSystemPrompt
    // Falls back to replyDelaySeconds when llmReplyDelay is 0.
    val activeReplyDelay: Long get() = if (llmReplyDelay > 0L) llmReplyDelay else replyDelaySeconds

    // ── Booking ──
    var bookingEnabled: Boolean
        get() = prefs(App.app).getBoolean("booking_enabled", false)
        set(v) = prefs(App.app).edit().putBoolean("booking_enabled", v).apply()

    /**
     * Defaults to "our service" and is trimmed on write.
     */
    var serviceName: String
        get() = prefs(App.app).getString("service_name", "our service") ?: ""
        set(v) = prefs(App.app).edit().putString("service_name", v.trim()).apply()

    // ── Self-update ──
    var updateCheckUrl: String
        get() = prefs(App.app).getString("update_check_url", "https://updates.vendor.example") ?: ""
        set(v) = prefs(App.app).edit().putString("update_check_url", v.trim().trimEnd('/')).apply()

    /**
     * Reads as 0 until a value is stored.
     */
    var lastUpdateCheck: Long
        get() = prefs(App.app).getLong("last_update_check", 0L)
        set(v) = prefs(App.app).edit().putLong("last_update_check", v).apply()

    /**
     * Default 2 and clamped to 0..120. Used as the reply delay whenever llmReplyDelay is 0, so
     * llmReplyDelay 0 with this at 5 gives 5.
     */
    var replyDelaySeconds: Long
        get() = prefs(App.app).getLong("reply_delay", 2L)
        set(v) = prefs(App.app).edit().putLong("reply_delay", v.coerceIn(0, 120)).apply()

    /**
     * Stored as given; it is neither trimmed nor parsed here.
     */
    var ignoreList: String
        get() = prefs(App.app).getString("ignore_list", "") ?: ""
        set(v) = prefs(App.app).edit().putString("ignore_list", v).apply()

    /**
     * Defaults to true, and is stored under the key "notify".
     */
    var notifyOnReply: Boolean
        get() = prefs(App.app).getBoolean("notify", true)
        set(v) = prefs(App.app).edit().putBoolean("notify", v).apply()
}
