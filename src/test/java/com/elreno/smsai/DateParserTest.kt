package com.elreno.smsai

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DateParserTest {
    private val today = LocalDate.now()

    private fun millis(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** The next [month]/[day] from today on, this year or next. */
    private fun upcoming(month: Int, day: Int): LocalDate =
        LocalDate.of(today.year, month, day).let { if (it < today) it.plusYears(1) else it }

    private fun assertDay(expected: LocalDate, text: String) = assertEquals(text, millis(expected), DateParser.parse(text))

    @Test
    fun monthNamesInEnglishFrenchAndSpanish() {
        for (text in listOf("April 6", "on April 6th at 3pm", "6 April", "le 6 avril", "6 de abril")) {
            assertDay(upcoming(4, 6), text)
        }
        assertDay(LocalDate.of(2031, 4, 6), "6 April 2031")
        assertDay(upcoming(12, 25), "25 décembre")
    }

    @Test
    fun numericDatesTakeTheEarliestDayThatTheirOrderAllows() {
        assertDay(upcoming(12, 25), "25/12")
        assertDay(upcoming(12, 25), "12/25")
        assertDay(LocalDate.of(2031, 4, 6), "06/04/2031")
        assertDay(LocalDate.of(2031, 4, 6), "6-4-31")
        assertNull(DateParser.parse("13/13"))
        assertNull(DateParser.parse("31/02/2031"))
    }

    @Test
    fun relativeDaysAndWeekdays() {
        assertDay(today, "today")
        assertDay(today.plusDays(1), "demain")
        assertDay(today.plusDays(2), "pasado mañana")
        assertDay(today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)), "next Monday")
        assertDay(today.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)), "this Friday")
        assertDay(today.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)), "viernes")
    }

    @Test
    fun textWithoutADayGivesNull() {
        for (text in listOf("", "   ", "hello there", "april", "?")) assertNull(text, DateParser.parse(text))
    }
}
