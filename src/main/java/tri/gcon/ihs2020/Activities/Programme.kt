/*
 * Hosts one fragment container (fragmentBox) whose content is swapped by the start methods, driven
 * by the bottom navigation bar and by the "start" extra of the launching intent. Detail screens
 * slide in and are pushed on the back stack, so back returns to the screen below them, while the
 * first screens shown at launch are not stacked and back on them leaves the activity.
 * resetNavigation reshapes the bottom bar for a screen named by a string, using the shared
 * settings in gConApp. The filter flow needs an order: startFilter records fragmentToGo, and
 * startLastFragment reads it, so startLastFragment must only follow a startFilter.
 */
package tri.gcon.ihs2020.Activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Date

import tri.gcon.ihs2020.Fragments.ActiveParticipants
import tri.gcon.ihs2020.Fragments.Filter
import tri.gcon.ihs2020.Fragments.ParticipantInfo
import tri.gcon.ihs2020.Fragments.PersonalProgramme
import tri.gcon.ihs2020.Fragments.PosterInfo
import tri.gcon.ihs2020.Fragments.PosterTopicInfo
import tri.gcon.ihs2020.Fragments.PosterTopicList
import tri.gcon.ihs2020.Fragments.PresentationInfo
import tri.gcon.ihs2020.Fragments.Search
import tri.gcon.ihs2020.Fragments.SessionInfo
import tri.gcon.ihs2020.Fragments.SessionsList
import tri.gcon.ihs2020.Fragments.Timeline
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R

class Programme : UpdateActivity() {
    /**
     * Every branch returns false, so BottomNavigationView never shows the tapped item as selected;
     * disableBottomBar also makes most items non-checkable.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home       -> {
                    gConApp.needUpdate = false
                    val intent = Intent(this@Programme, Home::class.java)
                    // With CLEAR_TOP an existing Home in the task is brought forward and the
                    // activities above it are removed; finish() ends this activity either way.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_timeline   -> {
                    // The icon shows which view the button switches to
                    val id = item.icon.constantState
                    // Drawables loaded from the same resource share one ConstantState, so equality
                    // means the item still shows the timeline icon. resetNavigation swaps it to
                    // the programme icon while the timeline is shown, so the same button toggles
                    // between the timeline and the session list, each pushed on the back stack.
                    val drawable : Drawable = getDrawable(R.drawable.timeline)!!

                    if (id == drawable.getConstantState()) {
                        startTimeline(true)
                    } else {
                        startSessionList(true)
                    }
                }
                R.id.navigation_search     -> {
                    // Tapping search while Search is already visible does nothing, so repeated
                    // taps do not stack copies.
                    if (getVisibleFragment() !is Search) {
                        startSearch()
                    }
                }
                R.id.navigation_filer      -> {
                    // Assumes some fragment is visible; the non-null assertion throws if the
                    // filter is tapped while the container holds no visible fragment. A tap while
                    // the filter is shown keeps the fragment it will return to.
                    val visibleFragment = getVisibleFragment()
                    if (visibleFragment !is Filter) {
                        startFilter(visibleFragment!!)
                    }
                }
                R.id.navigation_settings    -> {
                    val intent = Intent(this@Programme, Settings::class.java)
                    // Settings is started without finishing this activity, so back from Settings
                    // returns here.
                    startActivity(intent)
                }
            }
            return false
        }
    }
    /**
     * Written by startFilter and read by startLastFragment; reading it before any filter was
     * opened throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentToGo: Fragment


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.acivity_programme)

        // Bottom navigation (action bar)
        val navigation: BottomNavigationView = findViewById(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Chooses the first screen; a missing or unknown value starts no fragment here. None of
        // these first screens is added to the back stack. For "participant" a missing id arrives
        // as 0.
        val intentVal = intent.getStringExtra("start")
        when(intentVal) {
            "timeline" -> startTimeline()
            "activeParticipants" -> startActiveParticipants()
            "posters" -> startTopicList()
            "program" -> startSessionList()
            "personal" -> startPersonal()
            "participant" -> startParticipantInfo(intent.getIntExtra("participant_id", 0), false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the items stay non-checkable after returning from Settings.
        disableBottomBar()
    }

    private fun disableBottomBar() {
        val menuView = findViewById<BottomNavigationView>(R.id.navigation)
        val m = menuView.menu

        // Every item except the one at index 2 is made non-checkable; for a menu of four items,
        // indices 0, 1 and 3 change and 2 keeps its state.
        for (i in 0 until m.size()) {
            if (i != 2) {
                val menuItem = m.getItem(i)
                menuItem.isCheckable = false
            }
        }
    }

    /**
     * The session's id must be non-null; the assertion throws otherwise.
     */
    fun startSessionInfo(session: Session) {
        val sessionInfoView = SessionInfo()

        val bundle = Bundle()
        bundle.putInt("session_id", session.id!!)

        sessionInfoView.setArguments(bundle)

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Animation: enter_from_right, exit_to_left, enter_from_left, exit_to_right
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        // The four animations are enter, exit, pop-enter and pop-exit, so popping plays the slide
        // in reverse.
        fragmentTransaction.replace(R.id.fragmentBox, sessionInfoView)
        fragmentTransaction.addToBackStack("sessionInfo")
        fragmentTransaction.commit()
    }
    fun startPresentationInfo(presentationId: Int) {
        val presentationInfoView = PresentationInfo()

        val bundle = Bundle()
        bundle.putInt("presentation_id", presentationId)
        presentationInfoView.setArguments(bundle)


        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Animation: enter_from_right, exit_to_left, enter_from_left, exit_to_right
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragmentBox, presentationInfoView)
        fragmentTransaction.addToBackStack("presentationInfo")
        fragmentTransaction.commit()
    }
    /**
     * Passing false, as onCreate does at launch, makes this the base screen so back leaves the
     * activity instead of revealing an empty container.
     */
    fun startParticipantInfo(participantId: Int, backStack: Boolean) {
        val participantInfoView = ParticipantInfo()
        val bundle = Bundle()
        bundle.putInt("participant_id", participantId)
        participantInfoView.setArguments(bundle)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragmentBox, participantInfoView)

        if(backStack) {
            fragmentTransaction.addToBackStack("participantInfo")
        }
        fragmentTransaction.commit()
    }


    /**
     * Stacked only when opened from the navigation toggle; at launch it is the base screen.
     */
    private fun startSessionList(backStack: Boolean = false) {
        val sessionListView = SessionsList()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, sessionListView)
        fragmentTransaction.isAddToBackStackAllowed
        if(backStack){
            fragmentTransaction.addToBackStack("sessionList")
        }
        fragmentTransaction.commit()
    }
    /**
     * Not stacked, so back from this screen leaves the activity.
     */
    private fun startActiveParticipants() {
        val activeParticipantsView = ActiveParticipants()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, activeParticipantsView)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }
    private fun startTopicList() {
        val topicListView = PosterTopicList()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, topicListView)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }
    /**
     * Pushed like the other detail screens, so back returns to the topic list or whatever was
     * below.
     */
    fun startTopicInfo(topicId: Int) {
        val topicInfoView = PosterTopicInfo()

        val bundle = Bundle()
        bundle.putInt("topic_id", topicId)
        topicInfoView.setArguments(bundle)

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Animation: enter_from_right, exit_to_left, enter_from_left, exit_to_right
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragmentBox, topicInfoView)
        fragmentTransaction.addToBackStack("topicInfo")
        fragmentTransaction.commit()
    }
    fun startPosterInfo(posterId: Int) {
        val posterInfoView = PosterInfo()

        val bundle = Bundle()
        bundle.putInt("poster_id", posterId)
        posterInfoView.setArguments(bundle)

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Animation: enter_from_right, exit_to_left, enter_from_left, exit_to_right
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragmentBox, posterInfoView)
        fragmentTransaction.addToBackStack("posterInfo")
        fragmentTransaction.commit()

    }
    /**
     * As with the session list, stacked only when opened from the navigation toggle.
     */
    private fun startTimeline(backStack: Boolean = false) {
        val timelineView = Timeline()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, timelineView)

        fragmentTransaction.isAddToBackStackAllowed
        if(backStack) {
            fragmentTransaction.addToBackStack("Timeline")
        }
        fragmentTransaction.commit()
    }
    private fun startPersonal() {
        val programmeView = PersonalProgramme()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, programmeView)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }

    /**
     * The argument is matched against the fixed names "Timeline", "Personal", "PosterTopicList",
     * "ParticipantInfo" and "PosterInfo"; any other string takes the last branch.
     */
    fun resetNavigation(fragment: String) {
        val navigation: BottomNavigationView = findViewById(R.id.navigation)
        val timelineItem: MenuItem = navigation.menu.findItem(R.id.navigation_timeline)

        val navigation2: BottomNavigationView = findViewById(R.id.navigation)
        val searchItem: MenuItem = navigation2.menu.findItem(R.id.navigation_search)

        // With the timeline setting off, the timeline item is hidden whatever the screen, and only
        // the filter title below is still updated.
        if(!gConApp.settings.timeline) {
            timelineItem.isVisible = false
        } else if(fragment == "Timeline") {
            // Showing the programme icon makes the next tap of this item open the session list,
            // since the listener only opens the timeline when the icon is the timeline drawable.
            timelineItem.icon = getDrawable(R.drawable.programme)
            timelineItem.title = getString(R.string.navigation_programe)
            timelineItem.isVisible = true
            searchItem.isVisible = true

        } else if (fragment == "Personal") {
            // With no saved user the timeline item keeps its previous state. The anonymouse and
            // isActive flags are asserted non-null and throw if null.
            if (gConApp.settings.savedUser != null) {
                if (gConApp.settings.savedUser!!.anonymouse!!) {
                    timelineItem.isVisible = false
                } else if (gConApp.settings.savedUser!!.isActive!!) {
                    timelineItem.icon = getDrawable(R.drawable.addschedule)
                    timelineItem.title = getString(R.string.navigation_my_schedule)
                    timelineItem.isVisible = true
                } else {
                    timelineItem.isVisible = false
                }
            }
            // Search is hidden on the personal screen whether or not a user is saved.
            searchItem.isVisible = false
        } else if (fragment == "PosterTopicList") {
            timelineItem.isVisible = false
        } else if (fragment == "ParticipantInfo") {
            timelineItem.isVisible = true
        } else if (fragment == "PosterInfo") {
            timelineItem.isVisible = false
        }else {
            // Restores the timeline icon so the toggle opens the timeline again; the item's
            // visibility is left unchanged here.
            searchItem.isVisible = true
            if(gConApp.settings.timeline) {
                timelineItem.icon = getDrawable(R.drawable.timeline)
                timelineItem.title = getString(R.string.navigation_timeline)
            }
        }

        // The comparison with true treats false and null alike, so the filter title is hidden
        // unless the filter is known to be active.
        if(gConApp.settings.activeFilter == true) {
            val filterTitle: TextView = findViewById<TextView>(R.id.filter_title)
            filterTitle.visibility = View.VISIBLE
        }
        else {
            val filterTitle: TextView = findViewById<TextView>(R.id.filter_title)
            filterTitle.visibility = View.GONE
        }
    }

    private fun startSearch() {
        val searchView = Search()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, searchView)
        fragmentTransaction.isAddToBackStackAllowed
        // Search is always stacked, so back returns to the screen it was opened from.
        fragmentTransaction.addToBackStack("search")
        fragmentTransaction.commit()
    }

    private fun startFilter(fromFragment: Fragment) {
        val filerView = Filter()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, filerView)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.addToBackStack("filter")
        fragmentTransaction.commit()

        // Set after commit is queued; commit runs later on the main thread, so the order has no
        // effect on the transaction.
        fragmentToGo = fromFragment
    }

    fun startLastFragment() {
        // Both the pop and the following replace are queued and run in the order issued: the
        // filter entry is removed first, then the saved fragment is put in the container without a
        // new back stack entry.
        supportFragmentManager.popBackStack()

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, fragmentToGo)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }

    private fun getVisibleFragment(): Fragment? {
        val fragments = supportFragmentManager.fragments
        var topFragment: Fragment? = null
        // Keeps the last visible fragment in the manager's list; returns null when none is
        // visible, which the filter branch of the listener asserts against.
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible)
            // fragment.isVisible will be true if its visible
                topFragment = fragment
        }
        return topFragment
    }

    fun hiKeyboard(view: View) {
        val imm : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hide the keyboard unconditionally for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }



    fun stopFragment () {
        // Stamps the shared filterDate with the current time before popping the top back stack
        // entry.
        gConApp.settings.filterDate = Date()

        supportFragmentManager.popBackStack()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // Pops one stacked screen per back press; only when nothing is stacked does back clear
        // needUpdate and fall through to the default handling, which finishes the activity.
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "popping backstack")
            fm.popBackStack()
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super")
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }
}
