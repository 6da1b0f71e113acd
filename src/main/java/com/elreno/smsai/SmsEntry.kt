/*
 * Holds one SMS message: its direction, address, body, time and optional status.
 */
package com.elreno.smsai

data class SmsEntry(
    val id: Long,
    val direction: Direction,
    val address: String,
    val body: String,
    val timestamp: Long,
    val status: String = "",
) {
    enum class Direction { IN, OUT }
}
