/*
 * Shows one participant's details as a list: a header row, then presentations they speak at or
 * author, posters they author, and the sessions and poster topics they chair. onCreate reads
 * "participant_id" from the arguments and runs four sorted Realm queries. onCreateView inflates
 * the layout once, and onStart fills the recycler from those query results. The list is rebuilt
 * only when gConApp.settings.filterDate is later than the last build. The Realm instance opened
 * with the fragment is closed in onDestroy.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.ParticipantInfoAdapter
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.Objects.ParticipantInfoObject
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R

class ParticipantInfo : Fragment() {

    private var mRootView: View? = null
    lateinit var recycler: RecyclerView
    private lateinit var presentations_list: RealmResults<Presentation>
    private lateinit var posters_list: RealmResults<Poster>
    private lateinit var sessions_list: RealmResults<Session>
    private lateinit var topic_list: RealmResults<Topic>

    private lateinit var participant: Participant

    /**
     * Time of the last list build, compared against filterDate in onStart; null until the first
     * onStart, which forces the first build.
     */
    private var last_update: Date? = null
    /**
     * Opened when the fragment object is constructed; every query result held below reads from it
     * until onDestroy closes it.
     */
    private val realm = Realm.getDefaultInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments must be set or this throws. A missing id falls back to 0.
        val id = arguments!!.getInt("participant_id", 0)

        Log.e("Participant_id", id.toString())

        // Throws if no Participant has this id, so the caller must pass an existing one.
        participant = realm.where(Participant::class.java).equalTo("id", id).findFirst()!!

        // Add presentations
        presentations_list = realm.where(Presentation::class.java)
            .equalTo("speakers.id", participant.id)
            .or()
            .equalTo("authors.id", participant.id)
            .sort(arrayOf("session.day.date", "start_time"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
            .findAll()

        // Add posters
        posters_list = realm.where(Poster::class.java)
            .equalTo("authors.id", participant.id)
            .sort(arrayOf("topic.order", "order"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
            .findAll()

        // Add sessions chaired
        sessions_list = realm.where(Session::class.java)
            .equalTo("chairs.id", participant.id)
            .sort(arrayOf("day.date", "time_from"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
            .findAll()

        // Add poster sessions chaired
        topic_list = realm.where(Topic::class.java)
            .equalTo("chairs.id", participant.id)
            .sort(arrayOf("day.date", "time_from"), arrayOf(Sort.ASCENDING, Sort.ASCENDING))
            .findAll()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The inflated view is kept and returned again when the view is recreated, so the recycler
        // and its adapter survive.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_participant_info, container, false)

            recycler = mRootView!!.findViewById<View>(R.id.recycler) as RecyclerView

            recycler.layoutManager = LinearLayoutManager(context)
        }

        return mRootView
    }

    /**
     * Rows follow a fixed order: header, presentations, posters, chaired sessions, then chaired
     * topics, each tagged with a type constant for the adapter. Empty queries add no rows, so the
     * header is always there.
     */
    private fun createSessionInfoRecycler() {

        last_update = Date()

        val item_list = mutableListOf<ParticipantInfoObject>()

        item_list.add(ParticipantInfoObject(ParticipantInfoObject.INFO, participant))

        for (p in presentations_list) {
            item_list.add(ParticipantInfoObject(ParticipantInfoObject.PRESENTATION, p))
        }

        for (p in posters_list) {
            item_list.add(ParticipantInfoObject(ParticipantInfoObject.POSTER, p))
        }

        for (p in sessions_list) {
            item_list.add(ParticipantInfoObject(ParticipantInfoObject.SESSION, p))
        }

        for (p in topic_list) {
            item_list.add(ParticipantInfoObject(ParticipantInfoObject.TOPIC, p))
        }


        // The layout animation is reloaded and rescheduled on every rebuild so the new rows
        // animate in.
        val new_controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recycler.layoutAnimation = new_controller
        recycler.adapter = ParticipantInfoAdapter(item_list, activity)
        recycler.scheduleLayoutAnimation()
    }

    override
    fun onResume() {
        // The host activity must be Programme, or this cast fails.
        super.onResume()

        (context as Programme).resetNavigation("ParticipantInfo")
    }


    override fun onStart() {
        super.onStart()


        // For example, if the list was built at 10:00 and filterDate is 10:05, it is rebuilt. If
        // filterDate is null or 09:55, the current list stays.
        if(last_update == null){
            createSessionInfoRecycler()
        }else if (gConApp.settings.filterDate == null) {
            return
        }else if(gConApp.settings.filterDate!! > last_update!!){
            createSessionInfoRecycler()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this the RealmResults fields and participant can no longer be read.
        realm.close()
    }

}
