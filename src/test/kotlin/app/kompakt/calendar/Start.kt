package app.kompakt.calendar

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.ISyncAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.os.SystemClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import app.kompakt.calendar.sync.SyncService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSystemClock
import stubs.provider.CalendarProvider
import stubs.provider.ContactsProvider

/**
 * The app's start: the real CalendarApp and MainActivity under Robolectric, its host, which does
 * the host's part and no more. It registers the stand-in providers, grants what a user grants,
 * launches MainActivity with the intent of -Dintent, follows the steps of -Dsteps, and after each
 * prints the screen's text and writes a screenshot to target/start/. The device comes with its own
 * local calendar. Without -Dsteps it types an event into the editor, saves it and looks for it on
 * the Month screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["app.kompakt.calendar"], qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private var shot = 0

    @Test fun start() {
        // The app reads the host's clock, which starts at today's time and moves only with the steps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // -Daccess=none: a first start, before the user has allowed calendar access.
        val calendar = if (System.getProperty("access") == "none") emptyArray() else arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        shadowOf(app).grantPermissions(
            *calendar, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // The device's contacts from -Dcontacts=NAME=BIRTHDAY;…, each a name row and a birthday row as the contacts app keeps them.
        for ((i, contact) in System.getProperty("contacts").orEmpty().split(';').filter { '=' in it }.withIndex()) {
            for ((mime, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to contact.substringBefore('='), Event.CONTENT_ITEM_TYPE to contact.substringAfter('='))) {
                app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                    put(ContactsContract.Data.RAW_CONTACT_ID, i + 1); put(ContactsContract.Data.MIMETYPE, mime); put(ContactsContract.Data.DATA1, value)
                    if (mime == Event.CONTENT_ITEM_TYPE) put(Event.TYPE, Event.TYPE_BIRTHDAY)
                })
            }
        }
        // The device's own calendar, as its calendar app keeps one.
        app.contentResolver.insert(
            CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build(),
            ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone") },
        )
        // Steps of their own only where a request is given; none at all means the typed event.
        val given = System.getProperty("steps") ?: System.getProperty("intent")?.let { "" }
        ActivityScenario.launch<MainActivity>(intent(System.getProperty("intent").orEmpty())).use { scenario ->
            // The activity in front: MainActivity, or the alert screen a notification opened.
            var front: ActivityScenario<out Activity> = scenario
            settle()
            show("start")
            for (step in (given ?: "tap:New event|type:Lunch with Ana tomorrow at 1pm|tap:Save").split('|').filter { it.isNotBlank() }) {
                val (verb, arg) = step.split(':', limit = 2).plus("").take(2)
                when (verb) {
                    "tap" -> {
                        // A button first, else whatever shows the text (a row that takes touches itself).
                        val named = hasText(arg) or hasContentDescription(arg)
                        val unmerged = rule.onAllNodes(hasClickAction() and named).fetchSemanticsNodes().isEmpty()
                        val wanted = if (unmerged) named else hasClickAction() and named
                        // The first in reading order that a finger reaches: its centre is in the window and no clickable node
                        // drawn after it, other than one inside it, covers that centre (a sheet's layer covers the screen under it).
                        val nodes = drawn(unmerged)
                        val target = checkNotNull(nodes.withIndex().firstOrNull { (i, node) ->
                            val centre = node.boundsInRoot.center
                            wanted.matches(node) && nodes[0].boundsInRoot.contains(centre) && nodes.drop(i + 1).none {
                                hasClickAction().matches(it) && it.boundsInRoot.contains(centre) && generateSequence(it) { it.parent }.none { it.id == node.id }
                            }
                        }) { "Nothing a finger reaches shows $arg" }.value
                        rule.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }, unmerged).performClick()
                    }
                    // Into the first empty text field, so that several steps fill a form in order.
                    "type" -> rule.onAllNodes(hasSetTextAction() and SemanticsMatcher("empty") { it.config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty() }).onFirst().performTextInput(arg)
                    "back" -> front.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
                    "open" -> scenario.onActivity { it.handle(intent(arg)) }
                    "sync" -> sync()
                    "alarm" -> shadowOf(app.getSystemService(AlarmManager::class.java)).run {
                        // The calendar changed since the app looked: the system runs the job it keeps for that.
                        if (app.getSystemService(JobScheduler::class.java).allPendingJobs.isNotEmpty()) {
                            Robolectric.buildService(PlanJob::class.java).create().get().apply { onBind(Intent()) }
                                .onStartJob(JobParameters(null, null, 41, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null))
                            Thread.sleep(1000)
                        }
                        val alarm = peekNextScheduledAlarm() ?: return@run
                        ShadowSystemClock.advanceBy(Duration.ofMillis((alarm.triggerAtMs - SystemClock.uptimeMillis()).coerceAtLeast(0)))
                        fireAlarm(alarm)
                        shadowOf(Looper.getMainLooper()).idle()
                        Thread.sleep(1000)
                        // The notification shade: what the alarm posted.
                        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
                            println("notification: ${n.extras.getString(Notification.EXTRA_TITLE)} · ${n.extras.getString(Notification.EXTRA_TEXT)}")
                    }
                    "wait" -> ShadowSystemClock.advanceBy(Duration.ofMinutes(arg.toLong()))
                    // The system's permission dialog covers the app; Allow grants what the app asked for.
                    "allow" -> {
                        scenario.moveToState(Lifecycle.State.STARTED)
                        scenario.onActivity { activity ->
                            val asked = shadowOf(activity).lastRequestedPermission ?: return@onActivity
                            shadowOf(app).grantPermissions(*asked.requestedPermissions)
                            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                        }
                        scenario.moveToState(Lifecycle.State.RESUMED)
                    }
                    // Home, then the app again from the recent apps.
                    "away" -> { scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED) }
                    // The user taps the newest notification: what it opens comes in front of the app.
                    "notification" -> {
                        val newest = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.maxBy { it.`when` }
                        scenario.moveToState(Lifecycle.State.CREATED)
                        front = ActivityScenario.launch(shadowOf(newest.contentIntent).savedIntent)
                    }
                    "swipe" -> rule.onRoot().performTouchInput {
                        when (arg) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); "down" -> swipeDown() }
                    }
                }
                settle()
                // The screen in front closed itself: the app comes back.
                var closed = false
                if (front !== scenario) front.onActivity { closed = it.isFinishing }
                if (closed) {
                    front.close()
                    front = scenario
                    scenario.moveToState(Lifecycle.State.RESUMED)
                    settle()
                }
                show(step)
            }
            if (given == null) assertTrue(screen.any { it.startsWith("Lunch with Ana") })
        }
    }

    /** An intent from "action=VIEW;data=…;type=…;extra.NAME=…;long.NAME=…;bool.NAME=…;stream=FILE". */
    private fun intent(spec: String) = Intent(app, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        for ((key, value) in spec.split(';').filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }) when {
            key == "action" -> action = if ('.' in value) value else "android.intent.action.$value"
            key == "data" -> setDataAndType(Uri.parse(value), type)
            key == "type" -> setDataAndType(data, value)
            key == "stream" -> putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(value)))
            key.startsWith("long.") -> putExtra(key.substring(5), value.toLong())
            key.startsWith("bool.") -> putExtra(key.substring(5), value.toBoolean())
            key.startsWith("extra.") -> putExtra(key.substring(6), value)
        }
    }

    /** How many changes the app's calendar had told of at the last sync. */
    private var told = 0

    /** Runs, through SyncService as the system would, each sync the app asked for, and one for every account after the app changed the calendar. */
    private fun sync() {
        val changes = shadowOf(app.contentResolver).notifiedUris.toList()
        val upload = changes.drop(told).any { it.syncToNetwork }
        told = changes.size
        for (account in AccountManager.get(app).getAccountsByType("app.kompakt.calendar")) {
            val status = ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY, true)
            if (status.syncRequests == 0 && !upload) continue
            status.syncRequests = 0
            val binder = Robolectric.buildService(SyncService::class.java).create().get().onBind(Intent())
            // The sync manager calls the adapter as the system, and one sync at a time, each to its end.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID)
            ISyncAdapter.Stub.asInterface(binder).startSync(null, CalendarContract.AUTHORITY, account, Bundle())
            ShadowBinder.reset()
            Thread.getAllStackTraces().keys.filter { it.name.startsWith("SyncAdapterThread") }.forEach { it.join() }
        }
    }

    /**
     * Lets what a step started settle: the main looper and the compose clock move in steps of a
     * tenth of a second, for two seconds at least and until the screen has stayed the same for one
     * (twenty at most).
     */
    private fun settle() {
        var last = screen
        var same = 0
        for (tick in 1..200) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.mainClock.advanceTimeBy(100)
            val now = screen
            if (now == last) same++ else { same = 0; last = now }
            if (tick >= 20 && same >= 10) break
        }
    }

    /** Every node of the screen in the order it is drawn, the root first. */
    private fun drawn(unmerged: Boolean): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
        walk(rule.onRoot(unmerged).fetchSemanticsNode())
    }

    /** Every text on the screen, top to bottom. */
    private val screen: List<String>
        get() = drawn(unmerged = true).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }

    private fun show(step: String) {
        println("== $step\n" + screen.joinToString("\n"))
        val file = File("target/start/%02d.png".format(shot++)).apply { parentFile.mkdirs() }
        file.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
