/*
 * Shows the presentations of one session under a heading naming the session's day. onCreate reads
 * the "session_id" argument and loads that Session and its Day through the Realm this fragment
 * opens when it is constructed. onCreateView builds the view once and reuses it. onStart starts an
 * async query on the first start, or again when the settings' filterDate is newer than the last
 * rebuild, and the query's listener rebuilds the adapter. onDestroy removes listeners, then closes
 * the Realm.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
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
import tri.gcon.ihs2020.Fragments.Adapters.SessionsInfoAdapter
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R

class SessionInfo : Fragment() {
    private var mRootView: View? = null

    var session: Session = Session()

    var day: Day = Day()

    private lateinit var presentations_list: RealmResults<Presentation>

    lateinit var recycler: RecyclerView

    /**
     * Time of the last adapter rebuild, set in the listener, so it stays null until the first
     * async result arrives.
     */
    private var last_update: Date? = null

    /**
     * Opened at construction and closed in onDestroy; the session, the day and all query results
     * belong to this instance.
     */
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument falls back to 0, and the !! on each findFirst throws if no Session or
        // Day matches.
        var session_id = this.arguments!!.getInt("session_id", 0)

        session = realm.where(Session::class.java).equalTo("id",session_id).findFirst()!!

        day = realm.where(Day::class.java).equalTo("id",session.day_id).findFirst()!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept, so coming back from the back stack reuses it and its adapter.
        if(mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_session_info, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)

            recycler.layoutManager = LinearLayoutManager(context)

            val text : TextView = mRootView!!.findViewById(R.id.session_day)
            text.text = day.toString()
        }
        return mRootView
    }

    private fun createSessionInfoRecycler(){
        // The listener of an earlier load is removed, so only the current query rebuilds the list.
        if (::presentations_list.isInitialized) presentations_list.removeAllChangeListeners()

        presentations_list = realm.where(Presentation::class.java).equalTo("session_id",session.id).sort("order", Sort.ASCENDING).findAllAsync()

        // This listener stays attached until the next load or onDestroy, so every later change to
        // the matching presentations rebuilds the adapter and replays the animation.
        presentations_list.addChangeListener(object : RealmChangeListener<RealmResults<Presentation>> {
            override fun onChange(stuff : RealmResults<Presentation>) {
                try{
                    // A failure while loading the animation is swallowed, so the list is still
                    // rebuilt without it.
                    val controller = AnimationUtils.loadLayoutAnimation(activity,R.anim.layout_animation_fall_down)
                    recycler.layoutAnimation = controller
                }catch(e: Exception) {
                }
                // The adapter gets the live results, already sorted by "order" ascending.
                val mAdapter = SessionsInfoAdapter(presentations_list,session,activity)
                recycler.adapter = mAdapter

                recycler.scheduleLayoutAnimation()

                last_update = Date()
            }
        })
    }

    override fun onResume(){
        super.onResume()

        (context as Programme).resetNavigation("SessionInfo")
    }

    override fun onStart(){
        super.onStart()
        if(last_update == null){
            createSessionInfoRecycler()
        } else{
            // Reload when the filter changed after the last load
            val filter_date = gConApp.settings.filterDate
            if(filter_date != null){
                // For example, a filterDate of 10:05 after a rebuild at 10:00 compares greater
                // than zero and reloads, while an equal or earlier date keeps the current list.
                if(filter_date.compareTo(last_update)>0){
                    createSessionInfoRecycler()
                }
            }
        }

    }

    private fun convertDPtoPX(dip : Float): Int {
        // Scales dp by the screen density and truncates; for example, 10dp at density 2.0 gives
        // 20px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,dip,context!!.resources.displayMetrics).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::presentations_list.isInitialized) presentations_list.removeAllChangeListeners()
        realm.close()
    }
}
