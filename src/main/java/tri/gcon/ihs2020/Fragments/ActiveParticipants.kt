/*
 * Lists every Participant stored in the default Realm, using a RecyclerView with even spacing and
 * a fall-down layout animation. The root view is inflated once and kept in mRootView, so later
 * onCreateView calls return the same view without running the query again. The query runs
 * asynchronously. Its first change callback removes the listener and then builds the adapter, so
 * the list and its animation are set up a single time, after the data has loaded.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.ActiveParticipantsAdapter
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R

class ActiveParticipants: Fragment() {
    lateinit var recycler: RecyclerView
    var mRootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Reusing the kept view stops a second spacing decoration and a second query from being
        // added when the fragment's view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_active_participants, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

            val realm = Realm.getDefaultInstance()
            val participantsList = realm.where(Participant::class.java).findAllAsync()
            participantsList.addChangeListener(object : RealmChangeListener<RealmResults<Participant>> {
                override fun onChange(t: RealmResults<Participant>) {
                    // The listener is removed first so that later database changes don't rebuild
                    // the adapter or replay the animation.
                    participantsList.removeAllChangeListeners()

                    val layoutAnimation = AnimationUtils.loadLayoutAnimation(
                            activity,
                            R.anim.layout_animation_fall_down
                    )

                    recycler.layoutAnimation = layoutAnimation
                    recycler.adapter = ActiveParticipantsAdapter(participantsList, activity)
                    recycler.scheduleLayoutAnimation()
                }
            })
        }
        return mRootView
    }

    /**
     * Tells the host Programme activity which screen is showing each time the fragment returns to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("ActiveParticipant")
    }

    /**
     * Converts dp to pixels using the screen density and drops the fraction: 10 dp at density
     * 2.625 gives 26.25, so 26.
     */
    private fun convertDPtoPX(dip: Float): Int {
        val r = context!!.resources
        val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                r.displayMetrics
        )
        return px.toInt()
    }
}
