package com.elreno.smsai

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives PendingIntent callbacks for SMS send attempts.
 *  - Invokes the pending callback for the request with status + result text.
 *  - Records an OUT entry in SmsStore.
 */
class SmsSendReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val requestCode = intent.getIntExtra("request", -1)
        val address     = intent.getStringExtra("address") ?: ""
        val body        = intent.getStringExtra("body") ?: ""

        // Removed on the first broadcast, so the callback runs at most once per request, even
        // though every part of a multipart send reports back through the same PendingIntent.
        val cb = pending.remove(requestCode)
        val ok = resultCode == Activity.RESULT_OK
        // Success and any code not listed here give a null message.
        val msg = when (resultCode) {
            SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic failure"
            SmsManager.RESULT_ERROR_RADIO_OFF       -> "Radio off"
            SmsManager.RESULT_ERROR_NULL_PDU        -> "Null PDU"
            SmsManager.RESULT_ERROR_NO_SERVICE      -> "No service"
            else -> null
        }

        // One OUT entry per request: only the broadcast that still found the callback writes it.
        if (cb != null) SmsStore.add(context, SmsEntry.Direction.OUT, address, body,
            status = if (ok) "ok" else "error")

        cb?.invoke(ok, msg)
        Log.d("SmsAi", "send result=$resultCode ok=$ok")
    }

    companion object {
        /**
         * Keyed by the request code from SmsSender. An entry is removed when a broadcast for that
         * code arrives, or by SmsSender when the send throws.
         */
        val pending: MutableMap<Int, (Boolean, String?) -> Unit> = ConcurrentHashMap()
    }
}
