/*
 * Queues outgoing SMS messages and sends them one at a time on a background IO coroutine, pausing
 * 800 ms between sends. enqueue adds to a concurrent queue and starts a worker only when none is
 * running, guarded by an atomic flag. The worker drains the queue until it is empty, then clears
 * the flag. Each send suspends until SmsSender's callback reports a result, or for at most 60
 * seconds.
 */
package com.elreno.smsai

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object SmsOutbox {
    private val queue = ConcurrentLinkedQueue<Outbound>()
    private val running = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class Outbound(val context: Context, val address: String, val body: String, val tag: String)

    fun enqueue(context: Context, address: String, body: String, tag: String = "manual") {
        if (address.isBlank() || body.isBlank()) return
        // Stores the application context rather than the caller's context, since the item may wait
        // in the queue after the caller is gone.
        queue.add(Outbound(context.applicationContext, address, body, tag))
        ensureWorker()
    }

    private fun ensureWorker() {
        // Only the caller that flips the flag from false to true launches drain, so at most one
        // drain loop runs at a time.
        if (running.compareAndSet(false, true)) {
            scope.launch { drain() }
        }
    }

    private suspend fun drain() {
        try {
            while (true) {
                val msg = queue.poll() ?: break
                sendWithCallback(msg)
                // throttle: pause 800 ms between sends
                delay(800)
            }
        } finally {
            running.set(false)
            // An item added after poll returned null but before the flag was cleared would find a
            // worker still marked running; this re-check starts a new worker for it.
            if (queue.isNotEmpty()) ensureWorker()
        }
    }

    /**
     * A timeout or a failed send both give false.
     */
    private suspend fun sendWithCallback(item: Outbound): Boolean = withTimeoutOrNull(60_000) {
        suspendCancellableCoroutine<Boolean> { cont ->
            SmsSender.send(item.context, item.address, item.body) { ok, _ ->
                if (cont.isActive) cont.resume(ok) { }
            }
        }
    } ?: false
}
