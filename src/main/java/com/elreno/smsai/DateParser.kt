package com.elreno.smsai

import java.util.Calendar

/**
 * Converts free-text date strings (English, French, Spanish) into a midnight epoch-millis value (local timezone).
 *
 * Supported formats examples:
 *   English  : "April 6", "April 6th", "06/04", "6/4", "today", "tomorrow", "next Monday",
 *              "this Friday", "April 6 at 3pm", "6 April 2024"
 *   French   : "6 avril", "le 6 avril", "aujourd'hui", "demain", "après-demain", "prochain lundi"
 *   Spanish  : "6 de abril", "mañana", "hoy", "lunes que viene", "próximo viernes"
 *   Numeric  : "06/04/2024", "6-4-24", "04.06.2024"
 *
 * All returned timestamps are at local midnight.
 */
object DateParser {

    // ── Month vocabulary ─────────────────────────────────────────────────────

    private val MONTHS: Map<String, Int> = mapOf(
        "january"    to 0, "jan"   to 0, "janvier"  to 0, "enero"      to 0,
        "february"   to 1, "feb"   to 1, "fevrier"  to 1, "f\u00e9vrier" to 1, "febrero" to 1,
        "march"      to 2, "mar"   to 2, "mars"     to 2, "marzo"      to 2,
        "april"      to 3, "apr"   to 3, "avril"    to 3, "abril"      to 3,
        "may"        to 4, "mai"   to 4, "mayo"     to 4,
        "june"       to 5, "jun"   to 5, "juin"     to 5, "junio"      to 5,
        "july"       to 6, "jul"   to 6, "juillet"  to 6, "julio"      to 6,
        "august"     to 7, "aug"   to 7, "aout"     to 7, "ao\u00fbt"  to 7, "agosto"    to 7,
        "september"  to 8, "sep"   to 8, "sept"     to 8,
        "septembre"  to 8, "septiembre" to 8,
        "october"    to 9, "oct"   to 9, "octobre"  to 9, "octubre"    to 9,
        "november"   to 10, "nov"  to 10, "novembre" to 10, "noviembre" to 10,
        "december"   to 11, "dec"  to 11, "decembre" to 11, "d\u00e9cembre" to 11, "diciembre" to 11
    )

    // ── Weekday vocabulary (Calendar.SUNDAY=1 … SATURDAY=7) ─────────────────

    private val WEEKDAYS: Map<String, Int> = mapOf(
        "sunday"    to 1, "sun"  to 1, "dimanche" to 1, "domingo"   to 1,
        "monday"    to 2, "mon"  to 2, "lundi"    to 2, "lunes"     to 2,
        "tuesday"   to 3, "tue"  to 3, "mardi"    to 3, "martes"    to 3,
        "wednesday" to 4, "wed"  to 4, "mercredi" to 4,
        "miercoles" to 4, "mi\u00e9rcoles" to 4,
        "thursday"  to 5, "thu"  to 5, "jeudi"    to 5, "jueves"    to 5,
        "friday"    to 6, "fri"  to 6, "vendredi" to 6, "viernes"   to 6,
        "saturday"  to 7, "sat"  to 7, "samedi"   to 7, "sabado"    to 7, "s\u00e1bado" to 7
    )

    // ── Relative-day vocabulary (value = number of days from today) ──────────

    private val RELATIVE: Map<String, Int> = mapOf(
        // today
        "today"               to 0,
        "now"                 to 0,
        "tonight"             to 0,
        "aujourd'hui"         to 0,
        "hoy"                 to 0,
        // tomorrow
        "tomorrow"            to 1,
        "tom"                 to 1,   // short form
        "tmrw"                to 1,   // slang
        "demain"              to 1,
        "manana"              to 1,   // ASCII-normalised
        "ma\u00f1ana"         to 1,
        // day after tomorrow
        "day after tomorrow"  to 2,
        "after tomorrow"      to 2,
        "overmorrow"          to 2,
        "apres-demain"        to 2,   // ASCII-normalised
        "apr\u00e8s-demain"   to 2,
        "pasado manana"       to 2,   // ASCII-normalised
        "pasado ma\u00f1ana"  to 2
    )

    // ── Prefixes meaning "next occurrence" ───────────────────────────────────

    private val NEXT_PREFIXES = setOf(
        "next", "prochain", "proxima", "pr\u00f3xima", "proximo", "pr\u00f3ximo",
        "coming", "following"
    )

    // ── Prefixes meaning "the coming occurrence" (also accept) ──────────────

    private val THIS_PREFIXES = setOf(
        "this", "this coming", "cette", "este", "esta",
        "current", "upcoming"
    )

    // Milliseconds in one day
    const val DAY_MS = 86_400_000L

    // ── Public entry point ───────────────────────────────────────────────────

    /**
     * Returns the epoch-millis of midnight (local time) of the parsed date, or null if unparseable.
     */
    fun parse(raw: String): Long? {
        if (raw.isBlank()) return null

        // Step 1 — normalise: trim punctuation, lowercase
        val s = raw.trim()
            .lowercase()
            .trimEnd('.', ',', '!', '?', ';')

        // Step 2 — strip leading articles / connectors
        // e.g. "on April 6", "the 6th", "for tomorrow", "por el 6 de abril"
        val stripped = s.replace(
            Regex("^\\s*(on|the|for|please|por|para|le|el)\\s+"), ""
        )

        // Step 3 — remove trailing clock-time fragments
        // e.g. "April 6 at 3pm", "June 15 10:00 AM", "demain soir"
        val noTime = stripped
            .replace(Regex("\\s+(at|@)\\s+\\d{1,2}(?::\\d{2})?\\s*(?:am|pm)?$"), "")
            .replace(Regex("\\s+\\d{1,2}:\\d{2}\\s*(?:am|pm)?$"), "")
            .replace(Regex("(?<!pasado)\\s+(morning|afternoon|evening|night|matin|apres-midi|apr\u00e8s-midi|soir|manana|ma\u00f1ana|tarde|noche)$"), "")
            .trim()

        // Trimming punctuation can leave nothing, e.g. "." becomes empty. Parsers then run in
        // order and the first non-null wins, so a bare "6" reaches parseOrdinalOnly.
        if (noTime.isEmpty()) return null

        // Step 4 — try each parser in order of specificity
        return parseNumeric(noTime)
            ?: parseMonthName(noTime)
            ?: parseRelative(noTime)
            ?: parseWeekday(noTime)
            ?: parseOrdinalOnly(noTime)
    }

    // ── Numeric dates: DD/MM/YYYY, M-D-YY, etc. ─────────────────────────────

    private fun parseNumeric(s: String): Long? {
        val m = Regex("^(\\d{1,2})[/\\-.](\\d{1,2})(?:[/\\-.](\\d{2,4}))?$").find(s) ?: return null
        val a = m.groupValues[1].toInt()
        val b = m.groupValues[2].toInt()
        // An unmatched optional group yields an empty string in groupValues, not null.
        val yearRaw = m.groupValues[3].ifBlank { null }

        if (a !in 1..31 || b !in 1..31) return null
        if (a > 12 && b > 12) return null   // both > 12 → not valid dates

        // Two-digit years are taken as 20xx, e.g. "24" → 2024; other lengths are used literally.
        val year = yearRaw?.let { if (it.length == 2) it.toInt() + 2000 else it.toInt() }

        // Try M/D first, then D/M; the earliest upcoming candidate wins
        val candidates = mutableListOf<Calendar>()
        if (a <= 12) buildCalendar(a, b, year)?.let { candidates += it }
        // b != a skips building the same date twice, e.g. "5/5".
        if (b <= 12 && b != a) buildCalendar(b, a, year)?.let { candidates += it }

        if (candidates.isEmpty()) return null

        // Each candidate was already pushed to next year by buildCalendar if passed, so the sooner
        // date wins, e.g. "06/04" weighs June 4 against April 6; with an explicit past year, the
        // earliest past candidate is returned.
        val today = startOfDay(Calendar.getInstance()).timeInMillis
        val upcoming = candidates.filter { it.timeInMillis >= today }
        val best = upcoming.ifEmpty { candidates }.minByOrNull { it.timeInMillis } ?: return null
        return startOfDay(best).timeInMillis
    }

    private fun buildCalendar(month1Based: Int, day: Int, year: Int?): Calendar? {
        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply {
            // clear() drops the current time of day so the value is exactly midnight; the lenient
            // fields are checked afterwards for roll-over.
            clear()
            set(Calendar.YEAR,         year ?: now.get(Calendar.YEAR))
            set(Calendar.MONTH,        month1Based - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY,  0)
            set(Calendar.MINUTE,       0)
            set(Calendar.SECOND,       0)
            set(Calendar.MILLISECOND,  0)
        }
        // Calendar rolls over invalid days (e.g. Feb 31 → Mar 3) — catch that
        if (cal.get(Calendar.MONTH) != month1Based - 1 ||
            cal.get(Calendar.DAY_OF_MONTH) != day) return null
        // If no year given, prefer current year but roll to next year if date passed
        if (year == null && cal.timeInMillis < startOfDay(now).timeInMillis) {
            // Calendar.add clamps to the month's length, so a yearless Feb 29 that has passed
            // becomes Feb 28 of a non-leap year.
            cal.add(Calendar.YEAR, 1)
        }
        return cal
    }

    // ── Month name + day number, any order ──────────────────────────────────
    // "April 6", "6 April", "April 6th", "6 of April", "april 6 2024", "6 2024 April"

    private fun parseMonthName(s: String): Long? {
        val tokens = s.split(Regex("\\s+"))
        val monthIdx = tokens.indexOfFirst { MONTHS.containsKey(it) }
        if (monthIdx < 0) return null

        // Never null because the index came from containsKey.
        val month0 = MONTHS[tokens[monthIdx]]!!

        // Gather numeric tokens after stripping ordinal suffixes
        val numbers = tokens.mapNotNull { extractNumber(it) }
        // A month name alone, e.g. "april", returns null instead of a default day.
        if (numbers.isEmpty()) return null

        // Year = the first number above 31
        val year = numbers.firstOrNull { it > 31 }

        // Day = first valid day (1–31) that is not the year
        val day = numbers.firstOrNull { it in 1..31 && (year == null || it != year) }
            ?: return null

        return buildCalendar(month0 + 1, day, year)?.timeInMillis
    }

    /** Extract the leading integer from a token, stripping English/French ordinal suffixes. */
    private fun extractNumber(token: String): Int? {
        // Takes up to four leading digits and ignores whatever follows, so "6th", "6e" and "2024,"
        // all yield their number.
        val m = Regex("^(\\d{1,4})").find(token) ?: return null
        return m.groupValues[1].toInt()
    }

    // ── Relative that matches whole string ──────────────────────────────────

    private fun parseRelative(s: String): Long? {
        // Only an exact whole-string match counts; adding days to DAY_OF_YEAR crosses year end
        // correctly.
        val offset = RELATIVE[s] ?: return null
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        return startOfDay(cal).timeInMillis
    }

    // ── Weekday name with optional "next/prochain/…" prefix ─────────────────

    private fun parseWeekday(s: String): Long? {
        val tokens = s.split(Regex("\\s+"))
        val wdIdx = tokens.indexOfFirst { WEEKDAYS.containsKey(it) }
        if (wdIdx < 0) return null

        val targetDow = WEEKDAYS[tokens[wdIdx]]!!
        val prefix = tokens.take(wdIdx).joinToString(" ")
        // Matching is by substring on the joined prefix words, so "upcoming" and "this coming"
        // also contain "coming" and set isNext along with isThis.
        val isNext = NEXT_PREFIXES.any { prefix.contains(it) }
        val isThis = THIS_PREFIXES.any { prefix.contains(it) }

        val today = Calendar.getInstance()
        val todayDow = today.get(Calendar.DAY_OF_WEEK)

        val cal = Calendar.getInstance().apply {
            // Days ahead: 0 means today; explicit "next" ensures a full week forward
            add(Calendar.DAY_OF_YEAR, (targetDow - todayDow + 7) % 7)
            if (isNext && get(Calendar.DAY_OF_WEEK) == todayDow) {
                // "next Monday" while today is Monday → always seven days away
                add(Calendar.DAY_OF_YEAR, 7)
            }
        }
        // "next X" must fall after today
        if (isNext && cal.timeInMillis <= startOfDay(today).timeInMillis) {
            cal.add(Calendar.DAY_OF_YEAR, 7)
        }
        // Without "next/this" prefix, skip past days
        if (!isNext && !isThis && cal.timeInMillis < startOfDay(today).timeInMillis) {
            cal.add(Calendar.DAY_OF_YEAR, 7)
        }
        // cal still carries the current time of day, so it is normalised here.
        return startOfDay(cal).timeInMillis
    }

    // ── Ordinal-only: "6th", "le 6e", "el 6º" → nearest upcoming 6th of month ──

    private fun parseOrdinalOnly(s: String): Long? {
        val m = Regex("^(?:the\\s+)?(\\d{1,2})(?:st|nd|rd|th|\\.|e|\u00ba)?$").find(s)
            ?: return null
        val day = m.groupValues[1].toInt()
        if (day !in 1..31) return null

        val now = Calendar.getInstance()
        val cal = Calendar.getInstance().apply {
            clear()
            set(Calendar.YEAR,         now.get(Calendar.YEAR))
            set(Calendar.MONTH,        now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, day)
        }
        // If the day has already passed this month, roll to next month
        if (cal.timeInMillis < startOfDay(now).timeInMillis) cal.add(Calendar.MONTH, 1)
        // Guard against invalid dates (e.g. 31st in a 30-day month)
        if (cal.get(Calendar.DAY_OF_MONTH) != day) return null
        return startOfDay(cal).timeInMillis
    }

    // ── Helper ───────────────────────────────────────────────────────────────

    private fun startOfDay(cal: Calendar): Calendar = Calendar.getInstance().apply {
        // Returns a new Calendar in the default time zone and leaves the argument untouched.
        timeInMillis = cal.timeInMillis
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
