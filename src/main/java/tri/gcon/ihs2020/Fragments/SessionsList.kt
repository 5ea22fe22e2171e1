/*
 * Lists the sessions of type "s" for one chosen day. onCreate loads every Day sorted by date.
 * onCreateView builds the view once, shows the saved day (or else the first day) and wires a
 * button to a dialog with one row per day. Picking a row calls preChangDay, stores the day in
 * gConApp.settings and updates the label. preChangDay stamps last_update and starts an async query
 * whose listener installs a SessionsListAdapter once. onStart repeats the load when filterDate is
 * newer than that stamp.
 */
package tri.gcon.ihs2020.Fragments

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.SessionsListAdapter
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R

class SessionsList : Fragment() {
    private var mRootView: View? = null

    private lateinit var sessions_list: RealmResults<Session>

    /**
     * Sorted by date ascending, so index 0 is the earliest day, which serves as the default; the
     * results stay tied to the Realm opened in onCreate.
     */
    lateinit var days: List<Day>

    lateinit var recycler: RecyclerView

    /**
     * Stamped when a load starts, not when its results arrive; null until the first preChangDay.
     */
    private var last_update: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val realm = Realm.getDefaultInstance()
        days = realm.where(Day::class.java).sort("date", Sort.ASCENDING).findAll()
        Log.e("Created","Yes")
    }

    private fun createDialog(){
        // The !! throws if the fragment has no activity when the button is pressed.
        val dialog = activity?.let { Dialog(it) }!!
        val inflater : LayoutInflater = LayoutInflater.from(activity)
        val view : View = inflater.inflate(R.layout.dialog_select_day,null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(view)

        val close_button     = dialog.findViewById(R.id.close_dialog) as TextView
        close_button.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnCancelListener{
            dialog.dismiss()
        }

        // The separator is hidden only on the last row; with 3 days, only index 2 loses it.
        for(i in 0 until days.size){
            val day = LayoutInflater.from(context).inflate(R.layout.day_select_textview,null)
            day.findViewById<TextView>(R.id.day_text).text = days[i].toString()
            if(i == days.size-1){
                day.findViewById<View>(R.id.separator1).visibility = View.GONE
            }
            day.findViewById<TextView>(R.id.day_text).setOnClickListener {
                preChangDay(days[i].id!!)
                // this.view is the root stored by onCreateView, so the same label that shows the
                // initial day is updated here.
                val view : TextView = this.view!!.findViewById(R.id.daySelect)
                view.text = days[i].toString()

                // Saving the day lets onCreateView and onStart load it again instead of the first
                // day.
                gConApp.settings.savedDay = days[i]

                dialog.dismiss()
            }

            val day_box = dialog.findViewById<LinearLayout>(R.id.day_box)
            day_box.addView(day)
        }
        dialog.show()
    }

    override fun onResume(){
        super.onResume()

        (context as Programme).resetNavigation("SessionList")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_sessions_list, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)

            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

            val select_day_button : ImageView = mRootView!!.findViewById(R.id.select_day)

            select_day_button.setOnClickListener{
                createDialog()
            }

            // With no days nothing is loaded and the list stays empty; a saved day takes priority
            // over days[0].
            if(days.size > 0){
                val savedDay = gConApp.settings.savedDay
                if(savedDay != null){
                    preChangDay(savedDay.id!!)
                    val view : TextView = mRootView!!.findViewById(R.id.daySelect)
                    view.text = savedDay.toString()
                } else{
                    preChangDay(days[0].id!!)
                    val view : TextView = mRootView!!.findViewById(R.id.daySelect)
                    view.text = days[0].toString()
                }
            }

            // With a single day there is nothing to choose, so the dialog button is hidden.
            if(days.size == 1){
                val select_day_dialog_button : ImageView = mRootView!!.findViewById(R.id.select_day)
                select_day_dialog_button.visibility = View.GONE
            }
        }
        return mRootView
    }

    override fun onStart(){
        super.onStart()
        Log.e("Start","yes")
        // Reload the saved day when the filter changed after the last load
        val filter_date = gConApp.settings.filterDate
        // Needs a prior load; with no saved day the first day is reloaded, as onCreateView shows it.
        if(filter_date != null && last_update != null){
            if(filter_date.compareTo(last_update)>0){
                val day = gConApp.settings.savedDay ?: days[0]
                preChangDay(day.id!!)
            }
        }
    }

    fun preChangDay(dayId : Int){
        // Set before the query, so onStart compares filter changes with the moment this load
        // began.
        last_update = Date()
        var realm = Realm.getDefaultInstance()

        // Filters by day and by type "s"; no sort is applied here.
        sessions_list = realm.where(Session::class.java).equalTo("day_id",dayId).equalTo("type","s").findAllAsync()

        sessions_list.addChangeListener(object : RealmChangeListener<RealmResults<Session>> {
            override fun onChange(stuff : RealmResults<Session>) {
                // The listener removes itself on its first call, so each load builds the adapter
                // once and later data changes do not rebuild it.
                sessions_list.removeAllChangeListeners()
                val controller = AnimationUtils.loadLayoutAnimation(activity,R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = controller
                val mAdapter = SessionsListAdapter(sessions_list,activity)
                recycler.adapter = mAdapter
                recycler.scheduleLayoutAnimation()
            }
        })
    }

    /**
     * Used for the 10dp item spacing; for example, at density 3.0 it gives 30px, truncated by
     * toInt.
     */
    private fun convertDPtoPX(dip : Float): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,dip,context!!.resources.displayMetrics).toInt()
    }

    /**
     * Only calls the base class; nothing of this fragment is written to the bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}
