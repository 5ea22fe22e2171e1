/*
 * Robolectric tests that drive the Programme activity the way a user does. Each test opens
 * Programme with a "start" extra and then taps visible texts, uses the bottom navigation bar and
 * the newest dialog. It then checks the fragment in fragmentBox, its texts, the Personal rows in
 * Realm, gConApp settings or the intents the screen started. Every action is followed by settle,
 * so that requests and posted work have finished before anything is read. The tests after the
 * separator check lower-level rules: where timeline blocks sit, how filter dimming works, whether
 * adapters reset rebound holders, and which colours tags get.
 */
package tri.gcon.ihs2020.Fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.EventServer
import com.android.volley.NetworkDispatcher
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tri.gcon.ihs2020.Activities.Discussion.DiscussionActivity
import tri.gcon.ihs2020.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.FilterAdapter
import tri.gcon.ihs2020.Fragments.Adapters.PersonalAdapter
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.DropDownAdapter
import tri.gcon.ihs2020.UI.RatingBar
import tri.gcon.ihs2020.UI.TagView
import tri.gcon.ihs2020.UI.TimelineSession
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/**
 * The tall screen lets the lists lay out their rows as real children, which the getChildAt,
 * childCount and texts checks below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ProgrammeTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server from
     * Launcher.backend(). The same object is the lock taken in
     * leavingThePersonalProgrammeBeforeItsDownloadArrivesIsHarmless.
     */
    private val server: EventServer = Launcher.backend()

    /**
     * Runs after every test, failed ones too, so the next test's server starts fresh.
     */
    @After
    fun stop() = server.stop()

    /** Programme started with the intent the app sends for [start], after the app started from its launcher. */
    private fun open(start: String, from: Activity = Launcher.launch(), participant: Int = 0): Programme {
        // "start" chooses the first screen. "participant_id" is read only by the participant
        // start, and the default of 0 leaves it unset for the other starts.
        val intent = Intent(from, Programme::class.java).putExtra("start", start).putExtra("participant_id", participant)
        // setup() takes the activity through create, start and resume and makes it visible.
        // settle(500) then lets its first requests and posts finish before the caller reads texts.
        return Robolectric.buildActivity(Programme::class.java, intent).setup().get().also { settle(500) }
    }

    /** Launcher.settle, then the main looper's clock moved on, so that the screens' delayed posts run. */
    private fun settle(millis: Long) {
        Launcher.settle(millis)
        // Moving the clock 300 ms runs posts due by then. For example, a post delayed 200 ms runs
        // and one delayed 400 ms does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * The fragment now in fragmentBox, or null if the container holds none; detail screens replace
     * it there.
     */
    private val Programme.screen get() = supportFragmentManager.findFragmentById(R.id.fragmentBox)
    /**
     * Texts are read from the fragment container only, so titles in the bottom bar never enter the
     * lists compared below.
     */
    private val Programme.texts get() = Launcher.texts(findViewById(R.id.fragmentBox))
    private fun Programme.tap(text: String) = findViewById<View>(R.id.fragmentBox).tap(text)
    private fun Programme.bar(item: Int) {
        // Acts on the menu item with this id as a selection does, then waits for the fragment
        // swap.
        findViewById<BottomNavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        settle(500)
    }
    private fun Programme.back() {
        // The back step pops the fragment back stack. The settle lets the previous screen rebuild
        // and refresh its rows before checks.
        onBackPressed()
        settle(500)
    }
    private fun Programme.pickDay(day: String) {
        // Opens the day picker, then taps the day's text in the dialog that just appeared.
        findViewById<View>(R.id.select_day).performClick()
        dialog().tap(day)
    }
    /**
     * The most recently created dialog, which can still be a dismissed one, so every caller opens
     * its dialog right before this.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Maps every stored Personal row through id and drops the nulls. For example, `{
     * it.session?.id }` keeps only the rows that point at a session.
     */
    private fun personal(id: (Personal) -> Int?) = Realm.getDefaultInstance().where(Personal::class.java).findAll().mapNotNull(id)

    /**
     * Searches depth-first in child order and returns the first match. A view that is not VISIBLE
     * hides its whole subtree, so the text in a hidden row is never found.
     */
    private fun View.find(text: String): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString().trim() == text -> this
        // Children are searched in index order, so the first visible match in layout order wins.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Taps [text] as a user does: the nearest view from it upwards that reacts to a tap. */
    private fun View.tap(text: String) {
        // The failure message lists the visible texts, so a wrong expectation shows what the
        // screen held instead.
        var v = find(text) ?: throw AssertionError("'$text' not in ${Launcher.texts(this)}")
        // Climbs from the text to the first ancestor with a click listener, as a tap on the text
        // would reach it. A text with no such ancestor fails with a cast error once the parent is
        // no longer a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        // Taps can open screens, dialogs or requests, so this waits longer than the 500 ms used
        // after bar and back steps.
        settle(800)
    }

    /** Rates [stars] in the Rate dialog and sends it; returns the rating the dialog loads when opened again. */
    private fun Programme.rate(stars: Int): Int {
        // The first Rate opens the dialog for a fresh rating.
        tap("Rate")
        val bar = dialog().findViewById<RatingBar>(R.id.rating)
        // Every star must have its image before a tap, or a star would not be drawn.
        assertTrue(bar.ratingImages.all { it.drawable != null })
        // stars counts from 1 and the image list from 0, so rate(4) taps ratingImages[3].
        bar.ratingImages[stars - 1].performClick()
        dialog().tap("Send")
        // After Send the same dialog holds only the thank-you text.
        assertEquals(listOf("Thank you for your rating."), Launcher.texts(dialog()))
        tap("Rate")
        // Reads the rating the reopened dialog loaded and closes it. A match with stars shows that
        // the rating was stored and read back, not just kept in the view.
        return dialog().findViewById<RatingBar>(R.id.rating).currentRating.also { dialog().tap("Close") }
    }

    @Test
    fun sessionsListShowsTheSavedDayAndItsPickerAndOpensASession() {
        // The program start shows the sessions list of the saved day, Thursday here.
        val p = open("program")
        assertEquals(listOf("Opening Ceremony", "Clinical Advances", "Lunch Symposium"), p.texts.filter { it in names })
        // The day header is the first text of the list.
        assertEquals("Thursday 15.10.2020", p.texts[0])
        p.pickDay("Friday 16.10.2020")
        // Picking a day is stored in the settings as well as shown.
        assertEquals("Friday", gConApp.settings.savedDay!!.name)
        // Only Friday's sessions remain after the pick, under the new header.
        assertEquals(listOf("Friday 16.10.2020", "Research Frontiers", "Teaching Workshop"), p.texts.filter { it in names || it.startsWith("Fri") })
        p.tap("Teaching Workshop")
        // The tap opens SessionInfo for session 4, Teaching Workshop.
        assertEquals(4, (p.screen as SessionInfo).session.id)
    }

    @Test
    fun timelineShowsTheDayPerHallAndTheBarTogglesItWithTheList() {
        // The timeline start shows the day with a row per hall and the half-hour ruler.
        val p = open("timeline")
        assertTrue(p.texts.containsAll(listOf("Thursday 15.10.2020", "Main Hall", "Hall B", "09:00", "12:30") + names.take(3)))
        // Pressing the timeline item while the timeline is shown switches to the list, and
        // pressing it again switches back.
        p.bar(R.id.navigation_timeline)
        assertTrue(p.screen is SessionsList)
        p.bar(R.id.navigation_timeline)
        assertTrue(p.screen is Timeline)
        // A timeline block opens the session's detail, like a list row does.
        p.tap("Clinical Advances")
        assertEquals(2, (p.screen as SessionInfo).session.id)
    }

    @Test
    fun sessionDetailShowsInfoAndPresentationsAndAddsAndRemovesItInPersonal() {
        val p = open("program")
        p.tap("Clinical Advances")
        // The detail header and presentation list for session 2.
        assertTrue(p.texts.containsAll(listOf("Thursday 15.10.2020", "10:30 - 12:00", "Hall B", "New approaches to early diagnosis", "Long-term outcomes")))
        p.tap("Info")
        // The Info tab shows the chairs and loads the description into a WebView. Its HTML is read
        // from the shadow's last loadDataWithBaseURL call.
        assertEquals(listOf("Maria Garcia"), Launcher.texts(p.findViewById(R.id.chairs)))
        assertTrue(shadowOf(p.findViewById<WebView>(R.id.description)).lastLoadDataWithBaseURL.data.contains("New results"))
        // "My programme" toggles the entry: the first tap stores a Personal row for session 2, and
        // the second tap removes it.
        p.tap("My programme")
        assertEquals(listOf(2), personal { it.session?.id })
        p.tap("My programme")
        assertEquals(emptyList<Int>(), personal { it.session?.id })
        p.tap("Long-term outcomes")
        // A presentation in the detail opens its own screen, here presentation 4.
        assertEquals(4, (p.screen as PresentationInfo).presentation_id)
    }

    @Test
    fun presentationDetailShowsItsDataRatesAndOpensQuestionsDiscussionAndSpeakers() {
        val p = open("program")
        p.tap("Opening Ceremony")
        p.tap("The year in review")
        // A presentation shows its session, its time, its hall, its tag slug and its speakers.
        assertTrue(p.texts.containsAll(listOf("Thursday 15.10.2020", "Opening Ceremony", "09:15 - 09:45", "Main Hall", "RES", "Anna Novak", "Peter Smith")))
        assertTrue(shadowOf(p.findViewById<WebView>(R.id.info_box)).lastLoadDataWithBaseURL.data.contains("Key papers"))
        p.tap("My programme")
        // Adding a presentation stores it under Personal.presentation, not under session.
        assertEquals(listOf(2), personal { it.presentation?.id })
        assertEquals(4, p.rate(4))
        for ((button, screen) in listOf("Live questions" to LiveQuestionsActivity::class.java, "Discussion" to DiscussionActivity::class.java)) {
            p.tap(button)
            // nextStartedActivity hands out each started intent once and in order, so each round
            // of the loop sees only the intent its own tap started.
            val next = shadowOf(p).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Both screens get the presentation's id as an int extra.
            assertEquals(2, next.getIntExtra("presentation_id", 0))
        }
        p.tap("Peter Smith")
        // A speaker's name opens their profile with the full title.
        assertTrue(p.texts.contains("Dr. Peter Smith"))
    }

    @Test
    fun posterTopicsOpenTheTopicWithDayAndPostersAndThePosterRatesAndGoesPersonal() {
        val p = open("posters")
        // A poster topic row shows the topic's date and its time range.
        assertTrue(p.texts.containsAll(listOf("Clinical posters", "15.10.2020  13:00 - 14:00", "Research posters")))
        p.tap("Clinical posters")
        assertTrue(p.texts.containsAll(listOf("Thursday 15.10.2020", "A simple bedside screening score", "Registry data quality")))
        p.tap("Registry data quality")
        // The poster screen shows the day, the poster, its topic and its author.
        assertTrue(p.texts.containsAll(listOf("Thursday 15.10.2020", "Registry data quality", "Clinical posters", "Peter Smith")))
        p.tap("My programme")
        // Posters are stored under Personal.poster.
        assertEquals(listOf(2), personal { it.poster?.id })
        assertEquals(3, p.rate(3))
        val timeline = p.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_timeline)
        // The timeline item is hidden on poster screens and shows again once a participant profile
        // opens.
        assertTrue(!timeline.isVisible)
        p.tap("Peter Smith")
        assertTrue(p.screen is ParticipantInfo && timeline.isVisible)
    }

    @Test
    fun participantProfileListsTheirProgrammeAndMessageOpensNetworking() {
        // Participant 1's profile lists presentations, posters, sessions and poster topics
        // together.
        val p = open("participant", participant = 1)
        assertTrue(p.texts.containsAll(listOf("Prof. MUDr. Anna Novak, PhD.", "The year in review", "New approaches to early diagnosis",
                "Open data in practice", "A simple bedside screening score", "Research Frontiers", "Research posters")))
        gConApp.settings.savedUser!!.anonymouse = false     // as if signed in: signing in is another screen's job
        p.tap("Message")
        val next = shadowOf(p).nextStartedActivity
        // Message leaves Programme for Networking.
        assertEquals(Networking::class.java.name, next.component!!.className)
        // The intent opens Networking's message screen for the same participant.
        assertEquals("message" to 1, next.getStringExtra("start") to next.getIntExtra("participant_id", 0))
        p.tap("Research Frontiers")
        // A session in the profile opens its detail.
        assertEquals(3, (p.screen as SessionInfo).session.id)
    }

    @Test
    fun participantsListOpensAProfile() {
        val home = Launcher.launch()
        gConApp.needUpdate = false                      // no second sync: only the screens' own requests
        // The count is taken before the participants screen makes its requests, so it can be
        // compared once they are done.
        val dispatchers = dispatchers()
        val p = open("activeParticipants", home)
        // The list shows the participants surname first, in the server's order.
        assertEquals(listOf("Novak Anna", "Smith Peter", "Garcia Maria", "Doe John", "Svobodova Eva"), p.texts)
        p.tap("Garcia Maria")
        assertTrue(p.texts.containsAll(listOf("Prof. Maria Garcia, MD", "Welcome address", "Opening Ceremony")))
        // the rows and the profile fetch the photos that are not stored yet on the app's one request queue
        assertEquals(dispatchers, dispatchers())
    }

    /** Volley's network threads, counted once the app's one request queue has started. */
    private fun dispatchers() = gConApp.mInstance.getRequestQueue().let { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }

    @Test
    fun personalProgrammeShowsTheDaysItemsAndFollowsTheirRemoval() {
        val p = open("program")
        // Adds two Thursday sessions through their detail screens; back returns to the list each
        // time.
        for (name in listOf("Clinical Advances", "Lunch Symposium")) {
            p.tap(name)
            p.tap("My programme")
            p.back()
        }
        val mine = open("personal", p)
        // The personal start shows only the entries the user added, ordered by time.
        assertEquals(listOf("Clinical Advances", "Lunch Symposium"), mine.texts.filter { it in names })
        // 10:30-12:00, then 11:30-12:30: the second overlaps the first and shows its time in the alert colour
        val times = mine.findViewById<RecyclerView>(R.id.recycler).let { list -> (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.session_time) } }
        // Child 0 and child 1 are the first two rows in layout order, Clinical Advances and Lunch
        // Symposium.
        assertEquals(listOf(false, true), times.map { it.currentTextColor == mine.getColor(R.color.personal_alert) })
        mine.pickDay("Friday 16.10.2020")
        // A day without entries shows only its header and the empty message.
        assertEquals(listOf("Friday 16.10.2020", "Your personal programme is empty for this day."), mine.texts)
        mine.pickDay("Thursday 15.10.2020")
        mine.tap("Lunch Symposium")
        mine.tap("My programme")
        // Removing an entry in its detail and going back must update the personal list without
        // reopening it.
        mine.back()
        assertEquals(listOf("Clinical Advances"), mine.texts.filter { it in names })
    }

    @Test
    fun personalProgrammeDropsTheItemsTheServerNoLongerHas() {
        val p = open("program")
        p.tap("Clinical Advances")
        p.tap("My programme")
        // a row left by an earlier download, of an item since removed from the personal programme on the server
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Session 5 is stored for Personal id 1 by hand, with no toggle on the server.
        realm.insertOrUpdate(Personal().also { it.id = 1; it.session = realm.where(Session::class.java).equalTo("id", 5).findFirst() })
        realm.commitTransaction()
        // The opened personal list shows only what the download returns, so the row for session 5
        // does not appear.
        assertEquals(listOf("Clinical Advances"), open("personal", p).texts.filter { it in names })
    }

    @Test
    fun leavingThePersonalProgrammeBeforeItsDownloadArrivesIsHarmless() {
        val intent = Intent(Launcher.launch(), Programme::class.java).putExtra("start", "personal")
        // Leaves out a sync, so the only request is the personal screen's own download.
        gConApp.needUpdate = false
        // the stand-in holds its reply back until the screen is gone
        synchronized(server) { Robolectric.buildActivity(Programme::class.java, intent).setup().pause().stop().destroy() }
        // There is no assertion here. The test passes as long as settling, with the reply arriving
        // after destroy, throws nothing.
        settle(500)
    }

    @Test
    fun withNoDaySavedTheScreensShowTheFirstDayAndTheListReloadsItAfterAFilter() {
        val home = Launcher.launch()
        // as in a Programme that Android restores in a new process, before a sync has picked a day
        gConApp.settings.savedDay = null
        // No sync runs, so no day gets picked before the screens open.
        gConApp.needUpdate = false
        val p = open("program", home)
        p.bar(R.id.navigation_filer)
        // Setting the filter with nothing ticked must reload the list for the first day, not for
        // the missing saved day.
        p.tap("Set")
        assertEquals(listOf("Thursday 15.10.2020") + names.take(3), p.texts.filter { it in names || it.startsWith("Thu") })
        for (start in listOf("timeline", "personal")) {
            gConApp.needUpdate = false
            // Timeline and personal also fall back to Thursday, the first day.
            assertTrue(open(start, home).texts.contains("Thursday 15.10.2020"))
        }
    }

    @Test
    fun searchGroupsTheHitsAndOpensTheirDetails() {
        val p = open("program")
        p.bar(R.id.navigation_search)
        // "er" matches a participant, sessions, a presentation, poster topics and a poster.
        p.findViewById<EditText>(R.id.search_text).setText("er")
        settle(500)
        // Each heading is accepted in both singular and plural form.
        val headings = listOf("Participant", "Session", "Presentation", "Poster session", "Poster").flatMap { listOf(it, it + "s") }
        // A heading is plural when its group has more than one hit. Sessions has two (Opening
        // Ceremony and Research Frontiers) and Participant has one (Smith Peter).
        assertEquals(listOf("Participant", "Sessions", "Presentation", "Poster sessions", "Poster"), p.texts.filter { it in headings })
        val hits = listOf("Smith Peter" to ParticipantInfo::class.java, "Opening Ceremony" to SessionInfo::class.java,
                "Research Frontiers" to SessionInfo::class.java, "Long-term outcomes" to PresentationInfo::class.java,
                "Clinical posters" to PosterTopicInfo::class.java, "Research posters" to PosterTopicInfo::class.java,
                "Peer teaching in anatomy" to PosterInfo::class.java)
        // The hits appear in group order and in list order within each group.
        assertEquals(hits.map { it.first }, p.texts.filter { text -> hits.any { it.first == text } })
        for ((hit, screen) in hits) {
            p.tap(hit)
            // Each hit opens the detail screen of its kind, and back returns to the results.
            assertEquals(screen, p.screen!!.javaClass)
            p.back()
        }
    }

    @Test
    fun filterSetDimsWhatItLeavesOutAndResetClearsIt() {
        val p = open("program")
        p.bar(R.id.navigation_filer)
        // The filter lists each tag's slug and then its name, and ends with the "Without tags"
        // entry.
        assertEquals(listOf("CLIN", "Clinical practice", "RES", "Research", "EDU", "Education", "EMPTY", "Without tags"),
                Launcher.texts(p.findViewById(R.id.recycler)))
        p.tap("Education")
        p.tap("Without tags")
        p.tap("Set")
        // Set turns on the filter and keeps the untagged choice.
        assertTrue(gConApp.settings.activeFilter && gConApp.settings.filterWithoutTag)
        // Education and untagged pass. Opening Ceremony (EDU) stays clear, while Clinical Advances
        // (CLIN) and Lunch Symposium (RES) are dimmed.
        assertEquals(listOf(false, true, true), p.dimmed(R.id.box_overlay))
        p.bar(R.id.navigation_filer)
        p.tap("Reset")
        // Reset clears the dimming on every row.
        assertEquals(listOf(false, false, false), p.dimmed(R.id.box_overlay))
    }

    @Test
    fun filterRowsBoundAgainTickOnlyTheirOwnTag() {
        val p = open("program")
        p.bar(R.id.navigation_filer)
        p.tap("Clinical practice")
        val list = p.findViewById<RecyclerView>(R.id.recycler)
        val adapter = list.adapter as FilterAdapter
        // the Research row's holder, recycled for the ticked Clinical practice row and back
        val row = list.getChildViewHolder(list.getChildAt(1)) as FilterAdapter.ViewHolder
        // The holder is bound to the ticked row. Binding must set the checkbox without adding or
        // removing a tag in the settings.
        adapter.onBindViewHolder(row, 0)
        assertEquals(listOf("CLIN"), gConApp.settings.filterTag.map { it.slug })
        adapter.onBindViewHolder(row, 1)
        // Bound back to Research, the box is unticked, and CLIN is still the only filtered tag.
        assertEquals(false to listOf("CLIN"), row.checkbox.isChecked to gConApp.settings.filterTag.map { it.slug })
    }

    @Test
    fun rowsBoundAgainOnceTheFilterIsOffAreNoLongerDimmed() {
        val p = open("program")
        p.bar(R.id.navigation_filer)
        p.tap("Education")
        p.tap("Set")
        val overlays = intArrayOf(R.id.box_overlay, R.id.topic_box_overlay, R.id.presentation_box_overlay, R.id.poster_box_overlay, R.id.session_box_overlay)
        // The filtered list, poster topics, participant 3's profile and a session detail are
        // opened with the Education filter on.
        val screens = listOf(p, open("posters", p), open("participant", p, 3), open("program", p).also { it.tap("Opening Ceremony") })
        // Each screen has at least one dimmed row.
        assertTrue(screens.all { it.dimmed(*overlays).contains(true) })
        // Drawables from the same resource share one constantState, so comparing constantState
        // shows which background a row got.
        val inactive = p.getDrawable(R.drawable.item_shape_inactive)!!.constantState
        val mine = PersonalAdapter(listOf(Personal().also { it.session = Realm.getDefaultInstance().where(Session::class.java).equalTo("id", 2).findFirst() }), p, false)
        val card = mine.onCreateViewHolder(FrameLayout(p), 0).also { mine.onBindViewHolder(it, 0) }
        // Session 2 has no Education tag, so its personal card gets the inactive background.
        assertEquals(inactive, card.personalItem.background.constantState)
        // The filter is switched off directly, and only notifyDataSetChanged is used, so the rows
        // change only through being bound again.
        gConApp.settings.activeFilter = false
        for (screen in screens) screen.findViewById<RecyclerView>(R.id.recycler).adapter!!.notifyDataSetChanged()
        settle(300)
        // The expected value keeps each screen's row count and sets every row to false.
        assertEquals(screens.map { s -> s.dimmed(*overlays).map { false } }, screens.map { it.dimmed(*overlays) })
        mine.onBindViewHolder(card, 0)
        // Bound again, the personal card drops the inactive background.
        assertTrue(card.personalItem.background.constantState != inactive)
    }

    /** Per row of the list, whether its filter overlay (the first of [overlays] it has) dims it. */
    private fun Programme.dimmed(vararg overlays: Int): List<Boolean> {
        // A row that has none of the overlays, such as a heading, is dropped by mapNotNull and
        // does not appear in the result.
        val list = findViewById<RecyclerView>(R.id.recycler)
        return (0 until list.childCount).mapNotNull { i ->
            overlays.toList().mapNotNull { list.getChildAt(i).findViewById<View>(it) }.firstOrNull()?.let { it.visibility == View.VISIBLE } }
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun timelinePlacesEachSessionByItsTimesOnTheRuler() {
        val p = open("timeline")
        // calculatedTime is the pixel width given to one minute. Dividing the margins and widths
        // by it gives minutes.
        val minute = (p.screen as Timeline).calculatedTime
        // The ruler runs in half hours from 09:00 to 12:30.
        assertEquals(listOf("09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30"), Launcher.texts(p.findViewById(R.id.timeScroll)))
        // The hall column lists one name per row, in the same order as the session rows.
        assertEquals(listOf("Main Hall", "Hall B"), Launcher.texts(p.findViewById(R.id.hallScroll)))
        // per hall row: each session's gap after the previous one (from 09:00) and its length, in minutes
        assertEquals(listOf(listOf(0, 60, 90, 60), listOf(90, 90)), p.timelineRows().map { row ->
            row.flatMap { listOf(it.myParams.leftMargin / minute, it.myParams.width / minute) } })
    }

    /**
     * Each child of sessionScroll is one hall's row, and each child of a row is one session block.
     */
    private fun Programme.timelineRows(): List<List<TimelineSession>> {
        val rows = findViewById<LinearLayout>(R.id.sessionScroll)
        return (0 until rows.childCount).map { r -> (rows.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TimelineSession } } }
    }

    @Test
    fun filterDimsTheTimelineSessionsWithoutAFilteredTag() {
        val p = open("timeline")
        val inactive = p.getDrawable(R.drawable.item_shape_inactive)!!.constantState
        p.bar(R.id.navigation_filer)
        p.tap("Research")
        p.tap("Set")
        // With Research set, Opening Ceremony in Main Hall is dimmed. Lunch Symposium and Hall B's
        // only block are not.
        assertEquals(listOf(listOf(true, false), listOf(false)), p.timelineRows().map { row -> row.map { it.view.background?.constantState == inactive } })
        p.bar(R.id.navigation_filer)
        p.tap("Reset")
        // Reset takes the inactive background away from every block.
        assertEquals(listOf(listOf(false, false), listOf(false)), p.timelineRows().map { row -> row.map { it.view.background?.constantState == inactive } })
    }

    @Test
    fun filterLettingUntaggedThroughStillDimsTheTaggedRowsOfAProfile() {
        // Participant 3's profile mixes presentations, posters and sessions.
        val p = open("participant", participant = 3)
        p.bar(R.id.navigation_filer)
        p.tap("Education")
        p.tap("Without tags")
        p.tap("Set")
        // Welcome address, Long-term outcomes, Simulation-based teaching, Peer teaching in anatomy, Opening Ceremony, Clinical Advances
        assertEquals(listOf(false, true, false, false, false, true),
                p.dimmed(R.id.presentation_box_overlay, R.id.poster_box_overlay, R.id.session_box_overlay))
    }

    @Test
    fun personalRowsOfTodayCountDownTheLastHourBeforeTheirStart() {
        // The personal screen only serves as the context for the hand-built adapter.
        val p = open("personal")
        val zone = TimeZone.getDefault()
        val now = System.currentTimeMillis()
        // a zone where it is now between 13:00 and 14:00, so that afternoon times are on the clock
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 13 - (now / 3600000 % 24).toInt())))
        try {
            val hhmm = SimpleDateFormat("HH:mm")
            // Sessions start 5, 30 and 90 minutes from now. From 13:xx none of them passes
            // midnight.
            val coming = listOf(5, 30, 90).map { m -> Session().apply { hall_id = 1; time_from = hhmm.format(Date(now + m * 60000)); time_to = time_from } }
            val adapter = PersonalAdapter(coming.map { s -> Personal().also { it.session = s } }, p, true)
            // Each row gets its own holder, so no state carries over from one bind to the next.
            val rows = coming.indices.map { i -> adapter.onCreateViewHolder(FrameLayout(p), 0).also { adapter.onBindViewHolder(it, i) } }
            // The countdown box shows only within the hour before the start, so the 90-minute row
            // has none.
            assertEquals(listOf(true, true, false), rows.map { it.timeBox.visibility == View.VISIBLE })
            // The alert shows only for the 5-minute row.
            assertEquals(listOf(true, false), rows.take(2).map { it.restAlert.visibility == View.VISIBLE })
            // 29 or 30 depending on how the seconds fall, with the trailing space kept.
            assertTrue(rows[1].restTime.text.toString() in setOf("29 min ", "30 min "))
        } finally {
            // The default zone is restored even when an assertion fails, so later tests see the
            // real zone.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun personalRowsBoundAgainShowOnlyTheirOwnEntry() {
        val p = open("personal")
        val realm = Realm.getDefaultInstance()
        // Looks up a stored object of the given type by its id, or gives null.
        fun <T : io.realm.RealmModel> find(type: Class<T>, id: Int) = realm.where(type).equalTo("id", id).findFirst()
        // empty; Welcome address and The year in review (Opening Ceremony, with speakers); Clinical Advances; Lunch Symposium
        // (overlapping it); Clinical posters
        val entries = listOf(Personal(), Personal().also { it.presentation = find(Presentation::class.java, 1) },
                Personal().also { it.presentation = find(Presentation::class.java, 2) }, Personal().also { it.session = find(Session::class.java, 2) },
                Personal().also { it.session = find(Session::class.java, 5) }, Personal().also { it.topic = find(Topic::class.java, 1) })
        val adapter = PersonalAdapter(entries, p, false)
        // One holder is bound to each entry in turn, so any view state that a bind does not reset
        // would carry over to the next entry.
        val row = adapter.onCreateViewHolder(FrameLayout(p), 0)
        // per entry bound in turn to the same holder: card shown, timeline point shown, speakers shown, time in the alert colour
        val seen = entries.indices.map { i ->
            adapter.onBindViewHolder(row, i)
            listOf(row.personalItem, row.personalPoint, row.participantBox).map { it.visibility == View.VISIBLE } +
                    (row.sessionTime.currentTextColor == p.getColor(R.color.personal_alert))
        }
        // For example, the speakers shown for entry 2 must be hidden again for entry 3, Clinical
        // Advances.
        assertEquals(listOf(listOf(false, true, false, false), listOf(true, true, true, false), listOf(true, false, true, false),
                listOf(true, true, false, false), listOf(true, true, false, true), listOf(true, true, false, false)), seen)
    }

    @Test
    fun tagPillsTheirLegendAndTheTimelineStripsEachShowTheirTagsColour() {
        // Each tag slug is paired with its colour as an int.
        val colours = mapOf("CLIN" to "#1E88E5", "RES" to "#43A047", "EDU" to "#E53935").mapValues { Color.parseColor(it.value) }
        // Tag backgrounds are GradientDrawables, and this reads their fill colour.
        fun colour(d: Drawable) = (d as GradientDrawable).color!!.defaultColor
        val p = open("program")
        val pills = Launcher.views(p.findViewById(R.id.fragmentBox), TagView::class.java)
        // Every tag pill in the list is filled with its own slug's colour.
        assertEquals(pills.map { colours[it.text.toString()] }, pills.map { colour(it.background) })
        // Tapping a pill opens the legend dialog.
        pills.first().performClick()
        val legend = Launcher.views(dialog(), TextView::class.java).filter { it.text.toString() in colours }
        // The legend lists the tags in this order, each in its colour.
        assertEquals(colours.values.toList(), legend.map { colour(it.background) })
        p.bar(R.id.navigation_timeline)
        // Main Hall: Opening Ceremony (EDU), Lunch Symposium (RES); Hall B: Clinical Advances (CLIN)
        assertEquals(listOf(listOf("EDU", "RES"), listOf("CLIN")).map { row -> row.map { colours[it] } },
                p.timelineRows().map { row -> row.map { colour(it.view.findViewById<View>(R.id.primary_tag).background) } })
    }

    @Test
    fun theDayDropDownNamesEachDayAndTheRatingStarsShowBeforeARatingLoads() {
        val home = Launcher.launch()
        // The adapter gets the days sorted by id.
        val adapter = DropDownAdapter(home, Realm.getDefaultInstance().where(Day::class.java).sort("id").findAll())
        // getView is called with no view to reuse, so each label is built fresh.
        assertEquals(listOf("Thursday 15.10.2020", "Friday 16.10.2020"), (0 until adapter.count).map { (adapter.getView(it, null, FrameLayout(home)) as TextView).text.toString() })
        val stars = LayoutInflater.from(home).inflate(R.layout.rating_dialog, null).findViewById<RatingBar>(R.id.rating)
        // The stars have images straight from the layout, before any rating is loaded into them.
        assertTrue(stars.ratingImages.all { it.drawable != null })
    }

    /**
     * The five session titles. Filtering texts with them keeps only the titles, in screen order.
     */
    private val names = listOf("Opening Ceremony", "Clinical Advances", "Lunch Symposium", "Research Frontiers", "Teaching Workshop")
}
