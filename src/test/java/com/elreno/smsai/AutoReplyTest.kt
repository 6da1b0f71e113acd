package com.elreno.smsai

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Telephony
import android.telephony.SmsManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

@RunWith(RobolectricTestRunner::class)
class AutoReplyTest {
    private val model = MockWebServer()
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before
    fun armed() {
        emptyLog()
        licensed()
        smsService()
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        Settings.llmBaseUrl = model.url("/v1").toString()
        Settings.llmApiKey = "key-1"
        Settings.llmModel = "model-1"
        Settings.llmSystemPrompt = "Be brief."
        Settings.llmReplyDelay = 0
        Settings.replyDelaySeconds = 0
        Settings.autoReplyEnabled = true
    }

    @After
    fun stop() = model.shutdown()

    /** An SMS-DELIVER PDU (UCS-2 text), delivered as the radio does, then the service it starts. */
    private fun receive(from: String, body: String) {
        val digits = from.removePrefix("+")
        val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
            .map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val text = body.toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + address +
            byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00, text.size.toByte()) + text
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Robolectric.buildService(AutoReplyService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }


    @Test
    fun incomingSmsIsAnsweredWithTheModelsReply() {
        model.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":" Yes, until 6pm. \n"}}]}"""))
        receive("+15551234567", "Are you open today?")

        assertEquals("+15551234567: Yes, until 6pm.", sentText())
        val entry = SmsStore.all().first()
        assertEquals(listOf(SmsEntry.Direction.IN, "+15551234567", "Are you open today?"),
            listOf(entry.direction, entry.address, entry.body))
        val request = model.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer key-1", request.getHeader("Authorization"))
        val json = JSONObject(request.body.readUtf8())
        assertEquals("model-1", json.getString("model"))
        assertEquals("""[{"role":"system","content":"Be brief."},{"role":"user","content":"Are you open today?"}]""",
            json.getJSONArray("messages").toString())
    }

    @Test
    fun nothingIsSentWhenOffForAnIgnoredSenderOrWhenTheModelFails() {
        Settings.autoReplyEnabled = false
        receive("+15550001", "hello")
        Thread.sleep(300)
        Settings.autoReplyEnabled = true
        Settings.ignoreList = "+15550002,\n+15550003 +15550004"
        receive("+15550003", "hello")
        Thread.sleep(300)
        assertEquals(0, model.requestCount)

        model.enqueue(MockResponse().setResponseCode(500).setBody("overloaded"))
        receive("+15550001", "hello")
        waitUntil("the failure logged") { SmsStore.all().any { it.address == "(app)" } }
        val line = SmsStore.all().last()
        assertEquals("error", line.status)
        assertTrue(line.body, line.body.startsWith("✗") && "HTTP 500" in line.body)
        assertNull(sms.lastSentTextMessageParams)
    }

    @Test
    fun withBookingOnTheNamedDayIsBookedAndConfirmed() {
        Settings.bookingEnabled = true
        Settings.serviceName = "Haircut"
        shadowOf(app.contentResolver).setCursor(CalendarContract.Calendars.CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(columnIndex: Int) = 7L
            override fun close() {}
        })
        model.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":"Booked!"}}]}"""))
        receive("+15550001", "can I come next Friday?")

        assertEquals("+15550001: Booked!", sentText())
        val friday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
        val event = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals(7L, event.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals(friday.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            event.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals("Haircut — +15550001", event.getAsString(CalendarContract.Events.TITLE))
        val prompt = JSONObject(model.takeRequest().body.readUtf8()).getJSONArray("messages")
            .getJSONObject(0).getString("content")
        assertTrue(prompt, prompt.startsWith("Be brief.\n$friday is now booked"))
    }
}
