package com.elreno.smsai

import android.content.Context
import android.telephony.TelephonyManager

object SelfNumber {
    /** The device's own phone number, or null where it is unknown or may not be read. */
    fun get(context: Context): String? = runCatching {
        context.getSystemService(TelephonyManager::class.java)?.line1Number?.takeIf { it.isNotBlank() }
    }.getOrNull()
}
