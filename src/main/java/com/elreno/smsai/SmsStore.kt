/*
 * Keeps the SMS log as an in-memory list mirrored into SharedPreferences as one JSON array string.
 * Call load before the first add, because add persists the whole in-memory list and would
 * overwrite the stored log. Each add trims the list to the newest MAX entries, persists it, then
 * notifies listeners with the new entry.
 */
package com.elreno.smsai

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory + persisted store of the SMS log.
 * Simple SharedPreferences JSON; keeps last 120 entries.
 */
object SmsStore {
    private const val KEY = "sms_log_v1"
    private const val MAX = 120

    /**
     * Replaced rather than mutated, so a list returned by all() keeps its contents after later
     * adds.
     */
    private var entries: MutableList<SmsEntry> = mutableListOf()
    private val listeners = mutableSetOf<(SmsEntry) -> Unit>()

    fun load(ctx: Context) {
        val prefs = ctx.getSharedPreferences("smsai_log", Context.MODE_PRIVATE)
        // A missing key leaves the current entries unchanged.
        val raw = prefs.getString(KEY, null) ?: return
        // Any malformed JSON or missing required field empties the in-memory log. The stored
        // string stays until the next persist.
        entries = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                SmsEntry(
                    id = o.getLong("id"),
                    direction = if (o.getString("dir") == "in") SmsEntry.Direction.IN else SmsEntry.Direction.OUT,
                    address = o.getString("addr"),
                    body = o.getString("body"),
                    timestamp = o.getLong("ts"),
                    status = o.optString("status", "ok")
                )
            }.toMutableList()
        }.getOrElse { mutableListOf() }
    }

    fun all(): List<SmsEntry> = entries

    fun add(ctx: Context, direction: SmsEntry.Direction, address: String, body: String, status: String = "ok") {
        // Entries added in the same millisecond get the same id.
        val e = SmsEntry(
            id = System.currentTimeMillis(),
            direction = direction,
            address = address,
            body = body,
            timestamp = System.currentTimeMillis(),
            status = status
        )
        // With 120 entries, adding one gives 121, and takeLast keeps the newest 120.
        entries = (entries + e).takeLast(MAX).toMutableList()
        persist(ctx)
        // Iterates over a copy so listeners can add or remove listeners during dispatch. A
        // listener that throws does not stop the others.
        listeners.toList().forEach { runCatching { it(e) } }
    }

    /** Returns the last [n] entries from a specific sender. */
    fun recentFrom(address: String, n: Int = 4): List<SmsEntry> {
        // Results are in insertion order, oldest first.
        return entries.filter { it.address == address }.takeLast(n)
    }

    fun addListener(l: (SmsEntry) -> Unit) { listeners.add(l) }
    fun removeListener(l: (SmsEntry) -> Unit) { listeners.remove(l) }

    private fun persist(ctx: Context) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                put("id", e.id)
                put("dir", if (e.direction == SmsEntry.Direction.IN) "in" else "out")
                put("addr", e.address)
                put("body", e.body)
                put("ts", e.timestamp)
                put("status", e.status)
            })
        }
        // apply() commits asynchronously.
        ctx.getSharedPreferences("smsai_log", Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
