package com.elreno.smsai

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface
import java.util.Collections

object DeviceInfo {

    /**
     * The device's network MAC address, best-effort. Returns null if no
     * suitable interface exposes a 6-byte hardware address or if the
     * interfaces can't be read.
     */
    fun macAddress(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            val all = Collections.list(interfaces)
            // Prefer wlan/eth interfaces; fall back to any non-loopback interface that is up.
            val preferred = all.filter {
                !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("eth"))
            }
            // Preferred interfaces need not be up; only the fallback requires isUp.
            pick(preferred) ?: pick(all.filter { !it.isLoopback && it.isUp })
        } catch (e: Throwable) {
            null
        }
    }

    private fun pick(candidates: List<NetworkInterface>): String? {
        for (iface in candidates) {
            val bytes = iface.hardwareAddress ?: continue
            if (bytes.size != 6) continue
            // Masking with 0xFF stops negative bytes from printing sign-extended, so -1 becomes
            // "FF" rather than "FFFFFFFF".
            return bytes.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
        }
        return null
    }

    /** Device ID backed by ANDROID_ID, with a serial fallback. */
    fun deviceId(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!androidId.isNullOrBlank()) return androidId
        // A throw or a null from Build.SERIAL both yield an empty string, so the result is never
        // null.
        return runCatching { Build.SERIAL }.getOrDefault("") ?: ""
    }

    /** Single combined display string of MAC address and device ID. */
    fun displayFingerprint(context: Context): String {
        // A null or blank MAC shows as a note instead.
        val mac = macAddress().orEmpty().ifBlank { "unavailable on this Android version" }
        val id = deviceId(context)
        return "MAC: $mac · ID: $id"
    }
}
