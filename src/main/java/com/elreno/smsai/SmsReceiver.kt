/*
 * Handles incoming SMS broadcasts. After checking the action and the RECEIVE_SMS permission, it
 * joins the message parts into one body. It drops blank bodies and messages from the device's own
 * number, then records the message as incoming in SmsStore and passes it to AutoReplyService.
 */
package com.elreno.smsai

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsMessage
import androidx.core.content.ContextCompat

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) return

        val messages: Array<SmsMessage>? = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Only the first part's originating address is used as the sender for the whole message.
        val from = messages.firstOrNull()?.originatingAddress ?: return
        // Parts are concatenated in order with no separator, and a part with a null body adds
        // nothing.
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }
        if (body.isBlank()) return

        // Ignore messages coming from the device's own number
        if (from == SelfNumber.get(context)) return

        SmsStore.add(context, SmsEntry.Direction.IN, from, body)
        // Enqueue for auto-reply
        AutoReplyService.enqueueMessage(context, from, body)
    }
}
