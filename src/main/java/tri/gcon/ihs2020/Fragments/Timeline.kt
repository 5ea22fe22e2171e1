/*
 * Shows one day of the programme as a horizontal timeline: a row of half-hour time markers at the
 * top and one row of session blocks per hall, with hall names in a separate column. The build runs
 * in three chained steps. buildTimeline clears the containers and starts an async Realm query for
 * the chosen day's sessions. Its listener calls buildTimelineStep2, which lays out the time axis
 * and queries the day's halls, and that listener calls buildTimelineStep3 to place the sessions.
 * Every horizontal size is minutes times calculatedTime pixels, measured from firstDate, which
 * step 2 must set before step 3 runs.
 */
package tri.gcon.ihs2020.Fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Hall
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.TimelineLine
import tri.gcon.ihs2020.UI.TimelineSession

class Timeline : Fragment() {
    /**
     * Inflated only once and then returned again on later onCreateView calls, so the listeners set
     * up there are registered only on the first inflate.
     */
    private var mRootView: View? = null
    lateinit var db: Realm
    lateinit var hallList : RealmResults<Hall>
    lateinit var sessionsList : RealmResults<Session>
    lateinit var days : RealmResults<Day>
    /**
     * Pixels per minute of timeline, from calculateMinute; marker widths, row widths and session
     * offsets all multiply minutes by this value.
     */
    var calculatedTime  = 0
    /**
     * Milliseconds of the rounded timeline start, parsed from an HH:mm string; step 3 measures
     * each hall's first session offset from it.
     */
    var firstDate : Long = 0
    /**
     * Together with last_update, decides in onResume whether to rebuild: always on the first
     * resume, afterwards only when the settings' filterDate is later than the last build.
     */
    private var firstStart = true
    private var last_update = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Realm.getDefaultInstance()
        // Sorted by date, so days[0], the fallback whenever no day is saved, is the earliest day.
        days = db.where(Day::class.java).sort("date", Sort.ASCENDING).findAll()
        // Uses requireActivity, which is available here because onCreate runs after the fragment
        // is attached.
        calculatedTime = calculateMinute()
    }

    // Mirrors the horizontal scrolling of currentView onto otherView
    private fun syncScrolls(currentView: HorizontalScrollView, otherView: HorizontalScrollView) {
        val listener = object : GestureDetector.SimpleOnGestureListener() {
            // Copies currentView's scrollX on each scroll callback; returning false leaves the
            // touch unconsumed, so currentView still performs its own scrolling.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                otherView.scrollTo(currentView.scrollX, 0)
                return false
            }
        }
        val gestureDetector = GestureDetector(context, listener)
        currentView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_timeline, container, false)
            // ViewTreeObserver reports scrolls anywhere in the tree, and each listener copies one
            // scroller's position to the other, keeping the time axis aligned with the session
            // rows. Assigning an unchanged scrollX does not scroll, so the two listeners do not
            // keep triggering each other.
            mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).viewTreeObserver.addOnScrollChangedListener(object: ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).scrollX = mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).scrollX
                }
            })
            mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).viewTreeObserver.addOnScrollChangedListener(object: ViewTreeObserver.OnScrollChangedListener {
                override fun onScrollChanged() {
                    mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).scrollX = mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).scrollX
                }
            })

            mRootView!!.findViewById<ImageView>(R.id.select_day).setOnClickListener(object:
                View.OnClickListener {
                override fun onClick(v: View) {
                    createDialog()
                }
            })
        }
        return mRootView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // A null filterDate makes the comparison null, which is not true, so in that case only the
        // first start triggers a build.
        if(this.firstStart || gConApp.settings.filterDate?.after(last_update) == true) {
            this.firstStart = false
            try {
                // The loading text is shown first and the build is posted 100 ms later, so the
                // indicator can be drawn before the containers are cleared and refilled.
                mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.VISIBLE
                Handler().postDelayed({
                    buildTimeline(mRootView!!)
                }, 100)
            }catch (e:Exception){}
        }

        (context as Programme).resetNavigation("Timeline")
    }

    private fun createDialog() {
        val dialog  = Dialog(activity!!)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_day, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(view)
        dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
        dialog.setOnCancelListener { dialog.dismiss() }

        // One row per day, in the date order of days; the last row hides its separator so no line
        // hangs under the final entry.
        for(i in 0 until days.size) {
            var v = LayoutInflater.from(context).inflate(R.layout.day_select_textview, null)
            v.findViewById<TextView>(R.id.day_text).text = days[i].toString()
            if(i == days.size - 1) {
                v.findViewById<View>(R.id.separator1).visibility = View.GONE
            }
            v.findViewById<TextView>(R.id.day_text).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Saving the day makes every later build, including those started from
                    // onResume, use it instead of days[0].
                    gConApp.settings.savedDay = days[i]
                    buildTimeline()
                    dialog.dismiss()
                }
            })
            dialog.findViewById<LinearLayout>(R.id.day_box).addView(v)
        }
        dialog.show()
    }

    /**
     * v defaults to the fragment's current view. Its three containers are emptied so that a
     * rebuild replaces the timeline rather than appending to it.
     */
    private fun buildTimeline(v : View? = view) {
        if(days.size > 0) {
            last_update = Date()
            mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.VISIBLE
            v!!.findViewById<LinearLayout>(R.id.timeScroll).removeAllViews()
            v.findViewById<LinearLayout>(R.id.sessionScroll).removeAllViews()
            v.findViewById<LinearLayout>(R.id.hallScroll).removeAllViews()
            val day = gConApp.settings.savedDay ?: days[0]
            mRootView!!.findViewById<TextView>(R.id.daySelect).text = day.toString()
            // The async query has no results until Realm finishes loading, so layout continues in
            // the change listener. The listener removes itself after one call, so later changes to
            // the sessions do not start another build.
            sessionsList = db.where(Session::class.java).equalTo("day_id", day.id).sort("time_from").findAllAsync()
            sessionsList.addChangeListener { _ ->
                buildTimelineStep2()
                sessionsList.removeAllChangeListeners()
            }
        }
    }
    
    private fun buildTimelineStep2() {
        if(!sessionsList.isEmpty()) {
            // sessionsList is sorted by time_from, so first() is the earliest start; re-sorting by
            // time_to makes last() the latest end.
            var firstTime = sessionsList.first()!!.time_from
            val lastTime = sessionsList.sort("time_to").last()!!.time_to

            Log.e("FirstTime", firstTime)
            Log.e("LastTime", lastTime)
            val firstParts = firstTime.split(':')
            val lastParts = lastTime.split(':')
            // Rounds the start down to a half hour: 09:15 becomes 09:00 and 09:45 becomes 09:30,
            // while minutes 00 and 30 stay unchanged.
            firstTime = if (firstParts[1].toInt() in 1..29) {
                firstParts[0] + ":00"
            } else if (firstParts[1].toInt() in 31..59) {
                firstParts[0] + ":30"
            } else {
                firstTime
            }

            // Rounds the end up to a half hour: 17:10 becomes 17:30 and 17:40 becomes 18:00.
            // Minutes 00 and 30 keep the hour, with the minute rewritten through toInt, so 17:00
            // becomes 17:0.
            var lastTime2 = if (lastParts[1].toInt() in 1..29) {
                lastParts[0] + ":30"
            } else if (lastParts[1].toInt() in 31..59) {
                (lastParts[0].toInt() + 1).toString() + ":00"
            } else {
                lastParts[0] + ":" + lastParts[1].toInt()
            }
            @SuppressLint("SimpleDateFormat") val pattern = SimpleDateFormat("HH:mm")
            // Both strings carry only hours and minutes, so the parsed values fall on the same
            // reference date and only their difference matters.
            firstDate =pattern.parse(firstTime).time
            var lastDate = pattern.parse(lastTime2).time
            Log.e("FirstDate", firstDate.toString())
            Log.e("LastDate", lastDate.toString())
            var minutesToAdd = 0
            // One time marker every 30 minutes
            for (x in firstDate..lastDate step 1800000L) {
                val line = TimelineLine(requireContext(), pattern.format(Date(x)), 30 * calculatedTime)
                minutesToAdd += 30
                mRootView!!.findViewById<LinearLayout>(R.id.timeScroll).addView(line)
            }

            // Loads only the halls listed in halls_id of the displayed day, again asynchronously
            // with a listener that runs once.
            hallList = db.where(Hall::class.java).`in`("id",(gConApp.settings.savedDay ?: days[0]).halls_id.toTypedArray()).findAllAsync()
            hallList.addChangeListener { _->
                hallList.removeAllChangeListeners()
                // Each hall row spans the marker total less 20 minutes; in the example above that
                // is 550 * calculatedTime pixels.
                buildTimelineStep3(minutesToAdd - 20)
            }

        } else {
            // With no sessions on the day, the cleared containers stay empty and only the loading
            // text is hidden.
            mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.GONE
        }
    }

    private fun buildTimelineStep3(minutes: Int){
        // For each hall that has sessions, adds a name label to hallScroll and a horizontal row of
        // session blocks to sessionScroll; a hall without sessions adds nothing to either column.
        val margin = dpToPx(5)
        Log.e("Minutes", minutes.toString())
        for(i in 0 until hallList.size){
            val llParams = LinearLayout.LayoutParams(minutes * calculatedTime, LinearLayout.LayoutParams.WRAP_CONTENT)
            val vParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            val hall = hallList[i]!!
            val sessions = sessionsList.where().equalTo("hall_id", hall.id).sort("time_from").findAll()
            if(!sessions.isEmpty()) {
                Log.e("", hall.name)
                Log.e("HallCount", sessions.size.toString())
                // The margins line each label up with its row. The first-row values depend on
                // index 0 of hallList, so when that hall has no sessions, no displayed row
                // receives them.
                if(i == 0) {
                    vParams.topMargin = margin
                    llParams.topMargin = margin + dpToPx(32)
                    llParams.leftMargin = dpToPx(9)

                } else {
                    vParams.topMargin = dpToPx(97)
                    llParams.topMargin = dpToPx(45)
                    if(i == hallList.size - 1) {
                        llParams.bottomMargin = dpToPx(10)
                    }
                    llParams.leftMargin = dpToPx(9)
                }

                val view = View.inflate(context, R.layout.timeline_hall, null)
                view.layoutParams = vParams
                view.findViewById<TextView>(R.id.hall_name).text = hall.name
                mRootView!!.findViewById<LinearLayout>(R.id.hallScroll).addView(view)
                val ll = LinearLayout(requireContext())
                ll.orientation = LinearLayout.HORIZONTAL
                ll.layoutParams = llParams
                // date holds the end of the previous block, starting at the timeline start, so
                // each left margin is the gap before a session rather than its absolute position.
                var date = firstDate
                @SuppressLint("SimpleDateFormat") val pattern = SimpleDateFormat("HH:mm")
                for(session in sessions) {
                    Log.e("SessionNAme", session.name)
                    val tv = TimelineSession(requireContext(), session, calculatedTime)
                    val tvParam: LinearLayout.LayoutParams = tv.myParams
                    val sessionStartDate = pattern.parse(session.time_from).time
                    val diffInMilliseconds = sessionStartDate - date
                    // Whole minutes times pixels per minute. With calculatedTime 12 and a timeline
                    // starting at 09:00, a 09:45 session gets 45 * 12 = 540 px. A session that
                    // starts before the previous one ends gets a negative margin.
                    var value: Int = (diffInMilliseconds / 60000 * calculatedTime).toInt()
                    Log.e("TimeSize", value.toString())
                    tvParam.leftMargin = value
                    tv.setPadding(tv.paddingLeft, tv.paddingTop, dpToPx(2), tv.paddingBottom)
                    tv.layoutParams = tvParam
                    date = pattern.parse(session.time_to).time
                    tv.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            (context as Programme).startSessionInfo(session)
                        }
                    })

                    // With a filter on, a session is dimmed unless its tags contain at least one
                    // of the selected filter tags.
                    if(gConApp.settings.activeFilter) {
                        tv.setInactive()
                        for(tag in gConApp.settings.filterTag) {
                            if(session.tags.contains(tag)) {
                                tv.setActive()
                                break
                            }
                        }
                    }
                    ll.addView(tv)
                }
                mRootView!!.findViewById<LinearLayout>(R.id.sessionScroll).addView(ll)
            }

        }
        // Runs once every hall has been processed, hiding the indicator shown when the build
        // started.
        mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.GONE
    }

    /**
     * Maps 90 minutes of timeline to the full screen width. A 1080 px wide display gives 1080 / 90
     * = 12 px per minute; integer division truncates any remainder.
     */
    private fun calculateMinute(): Int {
        val displayMetrics = DisplayMetrics()
        val windowManager = requireActivity().windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        return width / 90
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 2.75 is 13.75, which returns 14.
     */
    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return Math.round(dp.toFloat() * density)
    }
}
