/*
 * Sends an SMS through the default SmsManager and reports the outcome through a callback. The
 * callback is stored in SmsSendReceiver.pending under a request code carried by the sent
 * PendingIntent. When the send result broadcast arrives, SmsSendReceiver removes the callback,
 * invokes it and records an OUT entry. If sending throws, the callback is removed here and called
 * directly with false.
 */
package com.elreno.smsai

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log

/** Wrapper around SmsManager that tracks sending via PendingIntent. */
object SmsSender {

    fun send(context: Context, address: String, body: String, onSent: (Boolean, String?) -> Unit) {
        try {
            val sms = SmsManager.getDefault()
            // Truncated milliseconds: two sends in the same millisecond share a code, so the later
            // callback replaces the earlier one.
            val requestCode = System.currentTimeMillis().toInt()
            val sentIntent = Intent(context, SmsSendReceiver::class.java).apply {
                action = "com.elreno.smsai.SENT"
                putExtra("request", requestCode)
                putExtra("address", address)
                putExtra("body", body)
            }
            val sentPI = PendingIntent.getBroadcast(
                context, requestCode, sentIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Multi-part splits if body is long
            val parts = sms.divideMessage(body)
            // Every part reuses one PendingIntent, so each part broadcasts, but only the first
            // arrival finds the callback.
            val sentList = ArrayList<PendingIntent>(parts.size).apply {
                repeat(parts.size) { add(sentPI) }
            }
            // Registered before sending so an immediate result broadcast can find it.
            SmsSendReceiver.pending[requestCode] = onSent
            if (parts.size > 1) {
                sms.sendMultipartTextMessage(address, null, parts, sentList, null)
            } else {
                sms.sendTextMessage(address, null, body, sentPI, null)
            }
            Log.d(TAG, "SMS queued to $address (${parts.size} part(s))")
        } catch (t: Throwable) {
            Log.e(TAG, "send failed", t)
            // Removes the callback by value, since requestCode is out of scope here.
            SmsSendReceiver.pending.values.remove(onSent)
            onSent(false, t.message ?: "Unknown error")
        }
    }

    private const val TAG = "SmsAi"
}
