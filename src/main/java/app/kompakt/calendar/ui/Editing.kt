/*
 * Holds the editable state of one calendar entry and fills it from a single typed line. Every
 * state cell uses neverEqualPolicy, so each assignment notifies Compose readers even when the new
 * value equals the old. read masks quoted text, runs every rule regex, keeps non-overlapping hits,
 * and derives the day, times, duration, repeat, reminder, calendar, place and people from them. It
 * then builds a Phrase and lets Phrases.plan turn it into start, end and repeat. Results go into
 * the draft only for fields that are not locked, and the set methods write the draft directly and
 * lock their field so later reads leave it alone.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.focus.FocusManager
import app.kompakt.calendar.model.Freq
import app.kompakt.calendar.model.Kind
import app.kompakt.calendar.model.Mark
import app.kompakt.calendar.model.Phrase
import app.kompakt.calendar.model.Phrases
import app.kompakt.calendar.model.Phrases.AllDay
import app.kompakt.calendar.model.Phrases.AtClock
import app.kompakt.calendar.model.Phrases.Between
import app.kompakt.calendar.model.Phrases.Hit
import app.kompakt.calendar.model.Phrases.InTime
import app.kompakt.calendar.model.Phrases.Lasting
import app.kompakt.calendar.model.Phrases.OnDate
import app.kompakt.calendar.model.Phrases.OnOrdinal
import app.kompakt.calendar.model.Phrases.OnWeekday
import app.kompakt.calendar.model.Phrases.Part
import app.kompakt.calendar.model.Phrases.RelDay
import app.kompakt.calendar.model.Phrases.Remind
import app.kompakt.calendar.model.Phrases.Repeats
import app.kompakt.calendar.model.Phrases.Times
import app.kompakt.calendar.model.Phrases.WeekRef
import app.kompakt.calendar.model.Phrases.Numeric
import app.kompakt.calendar.model.Repeat
import app.kompakt.calendar.model.Vague
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max

/** The parts of an entry that typing may set; one set by hand is locked against it. */
enum class Field { Title, When, Repeat, Reminder, Calendar, Place }

/**
 * keptRule is what rule reports while no Repeat is set; read (when Repeat is unlocked) and
 * setRepeat both drop it.
 */
class Editing(val eventId: Long?, val instanceBegin: Long?, draft: Draft, quick: Boolean, repeat: Repeat?, keptRule: String?) {
	private var draftState = mutableStateOf(draft, neverEqualPolicy())
	private var quickState = mutableStateOf(quick, neverEqualPolicy())
	private var repeatState = mutableStateOf(repeat, neverEqualPolicy())
	private var keptRuleState = mutableStateOf(keptRule, neverEqualPolicy())
	private var textState = mutableStateOf("", neverEqualPolicy())
	private var marksState = mutableStateOf(emptyList<Mark>(), neverEqualPolicy())
	private var vagueState = mutableStateOf<Vague?>(null, neverEqualPolicy())
	private var placeWordsState = mutableStateOf<String?>(null, neverEqualPolicy())
	private var placesState = mutableStateOf(emptyList<Place>(), neverEqualPolicy())
	private var lookupState = mutableStateOf(Lookup.None, neverEqualPolicy())
	private var placeState = mutableStateOf<Place?>(null, neverEqualPolicy())

	/**
	 * read uses this only when the text gave no day, no relative start and no repeat; it then
	 * supplies the date, with 9:00 as start unless a clock time, part of day, meal, all-day word
	 * or day count was read.
	 */
	var dayHint: LocalDate? = null
	/**
	 * A field absent from the map counts as unlocked; nothing here ever sets false.
	 */
	val locked = mutableStateMapOf<Field, Boolean>()

	var draft: Draft
		get() = draftState.value
		set(value) { draftState.value = value }
	var quick: Boolean
		get() = quickState.value
		set(value) { quickState.value = value }
	/**
	 * Built from the current draft's start, all-day flag and zone, so editing the draft changes
	 * the rule text.
	 */
	val rule: String? get() = repeatState.value?.rule(draft.start, draft.allDay, draft.zone) ?: keptRuleState.value
	val text: String get() = textState.value
	val marks: List<Mark> get() = marksState.value
	val vague: Vague? get() = vagueState.value
	val placeWords: String? get() = placeWordsState.value
	var places: List<Place>
		get() = placesState.value
		set(value) { placesState.value = value }
	var lookup: Lookup
		get() = lookupState.value
		set(value) { lookupState.value = value }
	val place: Place? get() = placeState.value

	// Ask the user to pick a place unless a single contact or earlier place was found
	val asks: Boolean get() = lookupState.value == Lookup.Found && places.isNotEmpty() && places.singleOrNull()?.takeIf { it.source == Source.Contact || it.source == Source.Before } == null && !locked(Field.Place)

	fun lock(f: Field) { locked[f] = true }
	fun locked(f: Field) = locked[f] == true

	/**
	 * Does not lock Place; read keeps the chosen place over the typed words only while those words
	 * stay the same.
	 */
	fun choose(place: Place?) {
		placeState.value = place
		draftState.value = draft.copy(location = place?.label ?: "")
	}

	fun read(text: String, today: LocalDateTime, s: Settings, cals: List<Cal>) {
		textState.value = text
		val first = s.firstDay()
		// dayFirst is false only for these four country codes of the default locale; it is passed
		// to Phrases.readDayOf for reading dates.
		val dayFirst = Locale.getDefault().country !in setOf("US", "PH", "CA", "FM")
		// safe keeps the length of text, with quoted characters replaced and the rest lowercased,
		// so every hit offset below also indexes text, which findPlace, title and the people split
		// rely on.
		val regions = Phrases.QUOTED
			.findAll(text)
			.map { it.range }
			.toList()
		// Quoted text is masked so that no rule matches inside it
		val safe = text.mapIndexed { i, c -> if (regions.any { i in it }) 1.toChar() else c.lowercaseChar() }.joinToString("")
		val d = today.toLocalDate()
		// Hits from all rules, possibly overlapping; rx.hit may reject a match, which mapNotNull
		// drops.
		val raw = buildList {
			Phrases.RULES.forEach { rx ->
				rx.regex
					.findAll(safe)
					.mapNotNull { rx.hit(it) }
					.toList()
					.let { addAll(it) }
			}
		}
		val nodes = mutableListOf<Hit>()
		// Greedy pick ordered by priority, highest first, then earliest start, then longest span;
		// a hit overlapping one already kept is dropped.
		raw.sortedWith(compareBy({ -it.pri }, { it.start }, { -(it.end - it.start) })).forEach {
			// Ranges are half-open: hits 3..8 and 8..12 touch without overlapping, so both are
			// kept.
			if (nodes.none { b -> it.start < b.end && b.start < it.end }) nodes += it
		}
		val rendered = mutableListOf<Hit>()
		val repeatHit = nodes.firstOrNull { it.kind == Kind.Repeat && it.what is Repeats }
		val dates = nodes.filter { it.kind == Kind.Date }.sortedWith(compareBy({ it.start }, { it.end }))
		// A date preceded by "until" and the like ends a repeating event
		var untilDate: Hit? = null
		var endOf: Hit? = null
		if (repeatHit != null) {
			for (h in dates) {
				// The until word must end right before the date, e.g. "every monday until june 3"
				// gives a head ending in "until"; only the first such date is taken.
				val head = safe.substring(0, h.start).trimEnd()
				val word = Regex("(?:until|till|til|through|thru|ending(?:\\s+on)?)$").find(head)
				if (word != null && (h.what is OnDate || h.what is Numeric || h.what is OnWeekday || h.what is OnOrdinal)) {
					untilDate = h
					// endOf runs from the until word to the date's end, so one Repeat mark covers
					// both.
					endOf = Hit(word.range.first, h.end, Kind.Repeat, h.pri, h.what)
					break
				}
			}
		}
		// Identity comparison removes just the until date from the dates left for the entry's own
		// day.
		val rest = dates.filter { it !== untilDate }
		val wk = rest.firstOrNull { (it.what as? WeekRef)?.unit == "week" }
		val wd = rest.firstOrNull { it.what is OnWeekday }
		var day: LocalDate? = null
		var end: LocalDate? = null
		var vague: Vague? = null
		var epoch: String? = null
		rest.firstOrNull()?.let { head ->
			val dated = if (wk != null && wd != null) {
				val ref = wk.what as WeekRef
				val weekDay = (wd.what as OnWeekday).day
				val weekStart = Phrases.startOfWeek(d, first)
				val week = weekStart.plusWeeks(if (ref.which == "next" || ref.which == "following") 1L else 0L)
				rendered += wk
				rendered += wd
				Triple(week.plusDays(((weekDay.value - first.value + 7) % 7).toLong()), null, null)
			} else {
				rendered += head
				Phrases.readDayOf(d, first, dayFirst, head)
			}
			// When readDayOf returns null, the head hit is dropped from rendered, so it is neither
			// marked nor cut from the title.
			if (dated != null) {
				day = dated.first
				end = dated.second
				vague = dated.third
				epoch = (head.what as? RelDay)?.takeIf { h -> h.tonight }?.let { "tonight" }
			} else rendered.remove(head)
		}
		var start: LocalDateTime? = null
		val elapsed = nodes.firstOrNull { it.kind == Kind.Time && it.what is InTime }
		if (elapsed != null) {
			val window = elapsed.what as InTime
			Phrases.minutesOf(window.n, window.unit)?.let {
				// Rounds up to the next five minutes after zeroing seconds: 10:07 plus 20 minutes
				// is 10:27, remainder 2, so start is 10:30. If minutesOf gives null, nothing is
				// set or rendered.
				var to = today.plusMinutes(it.toLong()).withSecond(0).withNano(0)
				val remainder = to.minute % 5
				if (remainder != 0) to = to.plusMinutes((5 - remainder).toLong())
				start = to
				rendered += elapsed
			}
		}
		// The earliest clock or range hit decides the times; later ones are ignored.
		val time = nodes.filter { it.kind == Kind.Time && (it.what is Between || it.what is AtClock) }.minByOrNull { it.start }
		val part = nodes.firstOrNull { it.what is Part }
		if (part != null) {
			val word = part.what as Part
			val partStart = part.start
			val partText = safe.substring(partStart, part.end)
			// A part-of-day word is marked only when it directly follows a date hit or contains a
			// space; otherwise it stays in the title, but it still sets the epoch.
			val touching = rest.any { it.end <= partStart && safe.substring(it.end, partStart).isBlank() }
			if (touching || partText.contains(' ')) {
				rendered += part
			}
			epoch = word.word
		}
		val meal = Phrases.MEALS.firstOrNull { it.first.containsMatchIn(safe) }
		// These flags steer readClock for hours without am or pm, from the part-of-day word or the
		// meal time.
		val evening = epoch in setOf("afternoon", "evening", "night", "tonight") || meal?.second?.let { it.hour >= 17 } == true
		val morning = epoch == "morning" || meal?.second?.let { it.hour < 11 } == true
		var t1: LocalTime? = null
		var t2: LocalTime? = null
		time?.also { here ->
			rendered += here
			val timed = here.what
			if (timed is AtClock) t1 = Phrases.readClock(evening, morning, timed.clock, null) else if (timed is Between) {
				var a = timed.a
				val b = timed.b
				// A bare start hour takes the end's half of the day unless that puts it after the end
				if (a.pm == null && !a.word && b.pm != null) {
					val flipped = a.copy(pm = b.pm)
					// When the flipped start is not earlier than the end and the end is pm, the
					// start is read as am, as in "11 to 1pm"; otherwise the flipped start is kept.
					a = if (Phrases.readClock(evening, morning, flipped, null) >= Phrases.readClock(evening, morning, b, null)) if (b.pm == true) a.copy(pm = false) else flipped else flipped
				}
				t1 = Phrases.readClock(evening, morning, a, null)
				t2 = Phrases.readClock(evening, morning, b, t1)
			}
		}
		val duration = nodes.filter { it.what is Lasting }.minByOrNull { it.start }
		var mins: Int? = null
		var days: Int? = null
		if (duration != null) {
			val lasting = duration.what as Lasting
			mins = lasting.minutes
			days = lasting.days
			// With a repeat, a days-only duration such as "daily for 5 days" is not the entry's
			// length; it is turned into a repeat count below instead.
			if (repeatHit != null && days != null && mins == null) {
				days = null
				mins = null
			} else rendered += duration
		}
		val allDay = nodes.firstOrNull { it.what == AllDay }?.let { rendered += it; true } ?: false
		val every = repeatHit?.let {
			rendered += it
			val rule = it.what as Repeats
			var base = rule.repeat
			nodes.firstOrNull { h -> h.what is Times }?.let { h ->
				rendered += h
				base = base.copy(count = (h.what as Times).count)
			}
			// The count follows the frequency: daily takes the days; weekly with a week unit
			// multiplies by the weekday count (at least 1), so "mon and wed for 3 weeks" gives 6;
			// monthly needs a month unit; yearly gives null. The copy replaces any count from
			// Times, even with null.
			nodes.firstOrNull { h -> (h.what as? Lasting)?.days != null && (h.what as? Lasting)?.minutes == null }?.let { hit ->
				val lasting = hit.what as Lasting
				rendered += hit
				val count = when (rule.repeat.freq) {
					Freq.DAILY -> lasting.days
					Freq.WEEKLY -> if (lasting.unitWord.startsWith("w")) lasting.n.toInt() * max(1, rule.repeat.days.size) else lasting.days?.let { o -> o / 7 }
					Freq.MONTHLY -> if (lasting.unitWord.startsWith("mo")) lasting.n.toInt() else null
					Freq.YEARLY -> null
				}
				base = base.copy(count = count)
			}
			// Only the day readDayOf returns becomes until, and the phrase is marked only when it
			// could be read.
			endOf?.let { o ->
				val there = Phrases.readDayOf(d, first, dayFirst, Hit(o.start, o.end, Kind.Date, o.pri, o.what))
				there?.first?.let {
					base = base.copy(until = it)
					rendered += o
				}
			}
			// A date range's end becomes the repeat's until when neither until nor count is set,
			// and end is then cleared so the entry itself is not stretched.
			if (end != null) {
				base = when {
					base.until != null -> base
					base.count != null -> base
					else -> base.copy(until = end).also { end = null }
				}
			}
			base
		}
		val reminder = nodes.firstOrNull { it.kind == Kind.Reminder }?.let {
			rendered += it
			(it.what as Remind).minutes
		}
		val named = nodes.firstOrNull { it.kind == Kind.Calendar }?.let {
			rendered += it
			(it.what as Phrases.Cal).name
		}
		// Fixed default time of day from the part-of-day word, else the meal's time.
		val fixed = when (epoch) {
			"morning" -> LocalTime.of(9, 0)
			"afternoon" -> LocalTime.of(14, 0)
			"evening" -> LocalTime.of(18, 0)
			"night" -> LocalTime.of(20, 0)
			"tonight" -> LocalTime.of(19, 0)
			else -> meal?.second
		}
		// A holiday name gives the day when nothing else did, unless it overlaps a recognised phrase
		if (day == null && start == null) for ((rx, pick) in Phrases.HOLIDAYS) {
			val found = rx.find(safe) ?: continue
			// found.range.last + 1 turns the regex's inclusive range into the half-open form the
			// hits use.
			if (rendered.any { it.start < found.range.last + 1 && found.range.first < it.end }) continue
			val year = pick(d.year) ?: continue
			// A holiday already past this year moves to next year; if pick gives null for that
			// year, day stays null and the search still stops.
			day = if (year < d) pick(d.year + 1) else year
			break
		}
		val involved = mutableListOf<Mark>().apply {
			rendered.forEach { add(Mark(it.start, it.end, it.kind)) }
		}
		val spans = rendered.map { it.start to it.end }.sortedBy { it.first }
		val span = Phrases.findPlace(text, safe, spans)
		span?.let { involved += Mark(it.first, it.second, Kind.Place) }
		val taken = spans + listOfNotNull(span?.let { it.first to it.second })
		// Only the first "with" or "w/" not preceded by a letter, digit or apostrophe is used, and
		// only when it lies outside every taken span.
		val who = Regex("(?<![\\p{L}\\p{N}'’])(?:with|w/)\\s+").find(safe)?.takeIf { i -> taken.none { i.range.first in it.first until it.second } }?.let { i ->
			val n = i.range.last + 1
			// Names run up to the next taken span, or to the text's end.
			val by = taken.filter { it.first >= n }.minOfOrNull { it.first } ?: safe.length
			val lead = Regex("\\s+(?:at|about|re|regarding|to|for|on|from|in|then|@)\\s|[;(]|\\s[-\u2013\u2014]\\s")
			// Names stop earlier at a linking word, a semicolon, an opening parenthesis or a
			// spaced dash: "lunch with Ann and Bo at noon" yields Ann and Bo.
			val to = lead.find(safe, n)?.takeIf { it.range.first < by }?.range?.first ?: by
			val names = text.substring(n, to).trim().trimEnd('.', ',', '!', '?')
			if (names.isEmpty()) null else {
				val people = Regex("\\s*(?:,|&|\\band\\b)\\s*", RegexOption.IGNORE_CASE)
					.split(names)
					.map { it.trim() }
					.filter { it.isNotEmpty() }
				if (people.isEmpty()) null else Triple(i.range.first, n + names.length, people)
			}
		}
		who?.let { involved += Mark(it.first, it.second, Kind.People) }
		// The title is what remains after removing the rendered spans, the place span and the
		// people phrase.
		val subject = Phrases.title(text, (rendered.map { it.start to it.end } + listOfNotNull(span?.let { it.first to it.second })).sortedBy { it.first }, who)
		val place = span?.third
		val people = who?.third ?: emptyList()
		val marks = involved.sortedBy { it.start }
		var phrase = Phrase(
			text,
			subject,
			day,
			end,
			vague,
			t1,
			t2,
			start,
			mins,
			days,
			allDay,
			place,
			people,
			every,
			reminder,
			named,
			fixed,
			marks,
		)
		// Marks are published from what was recognised, whatever the locks say.
		marksState.value = marks
		dayHint?.takeIf { day == null && start == null && every == null }?.let {
			if (t1 == null) {
				t1 = if (fixed == null && !allDay && days == null) LocalTime.of(9, 0) else null
			}
			phrase = phrase.copy(date = it, start = t1)
		}
		val plan = Phrases.plan(phrase, today)
		var next = draft
		if (!locked(Field.Title)) next = next.copy(title = phrase.title)
		if (!locked(Field.When)) {
			next = next.copy(start = plan.start, end = plan.end, allDay = plan.allDay)
			// vague is updated only together with the times, so a locked When keeps its old value.
			vagueState.value = plan.vague
		}
		if (!locked(Field.Repeat)) {
			repeatState.value = plan.repeat
			keptRuleState.value = null
		}
		// Default reminders follow the new draft's all-day flag, with any typed reminder minutes.
		if (!locked(Field.Reminder)) next = next.copy(reminders = FileImport.reminders(phrase.reminder, next.allDay, s))
		if (!locked(Field.Calendar)) {
			// Case-insensitive match on writable calendars: a name starting with the word wins
			// over one that only contains it; with no match the settings' default is used.
			val pick = phrase.calendar?.lowercase(Locale.ROOT)?.let { word ->
				cals.firstOrNull { it.writable && it.name.lowercase(Locale.ROOT).startsWith(word) }
					?: cals.firstOrNull { it.writable && it.name.lowercase(Locale.ROOT).contains(word) }
			}
			next = next.copy(calendarId = pick?.id ?: FileImport.defaultCalendar(cals, s))
		}
		if (!locked(Field.Place)) {
			val words = placeWords
			// The lookup and the chosen place reset only when the place words change, so retyping
			// other parts keeps a pending lookup or pick.
			if (phrase.place != words) {
				placeWordsState.value = phrase.place
				placesState.value = emptyList()
				placeState.value = null
				lookupState.value = if (phrase.place == null) Lookup.None else Lookup.Looking
			}
			next = next.copy(location = this.place?.label ?: phrase.place ?: "")
		}
		draftState.value = next
	}

	fun setDay(day: LocalDate) {
		// Keeps the time of day and length: 10:00 to 11:30 moved to another day still lasts 90
		// minutes.
		val length = ChronoUnit.MINUTES.between(draft.start, draft.end)
		val start = day.atTime(draft.start.toLocalTime())
		draftState.value = draft.copy(start = start, end = start.plusMinutes(length))
		vagueState.value = null
		lock(Field.When)
	}

	/** Reads the typed line again; a typed line break only ends the typing. */
	fun type(text: String, cals: List<Cal>, s: Settings, focus: FocusManager) {
		if ('\n' in text) focus.clearFocus()
		read(text.replace("\n", ""), LocalDateTime.now(), s, cals)
	}

	fun setTitle(title: String) { draft = draft.copy(title = title); lock(Field.Title) }

	// Notes are never typed in the line, so nothing is locked.
	fun setNotes(notes: String) { draft = draft.copy(notes = notes) }

	fun setCalendar(id: Long) { draft = draft.copy(calendarId = id); lock(Field.Calendar) }

	/** Ends an all-day entry with [day]; the stored end is the midnight after it. */
	fun setLastDay(day: LocalDate) { draft = draft.copy(end = day.plusDays(1).atStartOfDay()); lock(Field.When) }

	/** A chosen repeat replaces any kept rule; null repeats never. */
	fun setRepeat(repeat: Repeat?) {
		repeatState.value = repeat
		keptRuleState.value = null
		lock(Field.Repeat)
	}

	/** All day on the first day, or timed from 9:00 for an hour; unlocked reminders become the defaults for the new kind. */
	fun setAllDay(on: Boolean, s: Settings) {
		val day = draft.start.toLocalDate()
		draft = if (on) draft.copy(allDay = true, start = day.atStartOfDay(), end = day.plusDays(1).atStartOfDay())
		else draft.copy(allDay = false, start = day.atTime(9, 0), end = day.atTime(10, 0))
		// Reminders follow the new kind only if the user has not set them by hand.
		if (!locked(Field.Reminder)) draft = draft.copy(reminders = FileImport.reminders(null, on, s))
		vagueState.value = null
		lock(Field.When)
	}

	/**
	 * Locking keeps read from filling the default reminders back in.
	 */
	fun clearReminders() { draft = draft.copy(reminders = emptyList()); lock(Field.Reminder) }
}
