/*
 * Lets the user pick programme tag filters by listing every Tag from the default Realm. The list's
 * adapter is given the current filter state from gConApp.settings. As in the participant list, the
 * root view is inflated once, and the asynchronous tag query's first callback removes its listener
 * before building the adapter and starting the animation. The set button hands saving to the
 * adapter. The reset button clears the shared filter settings itself and then closes the fragment
 * through the Programme host.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.FilterAdapter
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.R

class Filter : Fragment(){
    var tagFilers: RealmList<Tag> = RealmList()
    lateinit var recycler: RecyclerView
    var mRootView: View? = null
    lateinit var filterAdapter: FilterAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_filter, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

            val realm = Realm.getDefaultInstance()
            val tagList = realm.where(Tag::class.java).findAllAsync()
            tagList.addChangeListener(object : RealmChangeListener<RealmResults<Tag>> {
                override fun onChange(t: RealmResults<Tag>) {
                    tagList.removeAllChangeListeners()

                    val layoutAnimation = AnimationUtils.loadLayoutAnimation(
                            activity,
                            R.anim.layout_animation_fall_down
                    )

                    recycler.layoutAnimation = layoutAnimation
                    // The adapter gets the shared filterTag list and the filterWithoutTag flag, so
                    // it starts from whatever filter is already set.
                    filterAdapter = FilterAdapter(tagList, activity, gConApp.settings.filterTag, gConApp.settings.filterWithoutTag)
                    recycler.adapter = filterAdapter
                    recycler.scheduleLayoutAnimation()
                }
            })
            mRootView!!.findViewById<LinearLayout>(R.id.set_button).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Before the tag query completes there is no adapter yet, so the tap does nothing.
                    if (::filterAdapter.isInitialized) filterAdapter.save()
                }
            })
            // Reset empties the tag list, switches off both the active filter and the without-tag
            // flag, and sets needUpdate to false. All of this happens before stopFragment, so the
            // settings are already cleared when the fragment closes.
            mRootView!!.findViewById<LinearLayout>(R.id.reset_button).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    gConApp.settings.filterTag.clear()
                    gConApp.settings.activeFilter = false
                    gConApp.needUpdate = false
                    gConApp.settings.filterWithoutTag = false
                    (context as Programme).stopFragment()
                }
            })
        }
        return mRootView
    }

    /**
     * Converts dp to whole pixels for the item spacing; 10 dp at density 3.0 gives 30.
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
