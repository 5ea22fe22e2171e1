/*
 * Hosts a presentation's discussion screen. onCreate reads the presentation id and name from the
 * launching intent and shows DiscussionsFragment in fragmentBox. List rows reach
 * openDiscussionDetail through DiscussionAdapter, and it swaps in DiscussionThreadFragment as a
 * back stack entry. Both fragments get the id and name in their argument bundles, so those fields
 * must be set before openDiscussionDetail runs. A back press pops an open thread first, and
 * leaving by back or by the home tab clears gConApp.needUpdate.
 */
package tri.gcon.ihs2020.Activities.Discussion

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Settings
import tri.gcon.ihs2020.Fragments.Discussion.DiscussionThreadFragment
import tri.gcon.ihs2020.Fragments.Discussion.DiscussionsFragment
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R

class DiscussionActivity : UpdateActivity() {

    /**
     * Kept as text because fragment arguments carry it as a string; set in onCreate and reused by
     * openDiscussionDetail.
     */
    var presentationId : String = ""
    var presentationName : String = ""

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {

                // Dropping every back stack entry, the first one included, discards an open thread
                // before leaving.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.needUpdate = false
                val i = Intent(this@DiscussionActivity, Home::class.java)
                // CLEAR_TOP reuses an existing Home below this screen and closes the activities
                // above it, and finish() removes this one too.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(i)
                finish()
                return@OnNavigationItemSelectedListener true
            }

            // Settings opens on top without finishing this activity, so back returns here.
            R.id.navigation_settings -> {
                val i = Intent(this@DiscussionActivity, Settings::class.java)
                startActivity(i)
            }
        }
        // Returning true marks the tapped item as selected.
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discussion)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // A missing extra falls back to 0, which gives the string "0"; an id of 42 becomes "42".
        presentationId = intent.getIntExtra("presentation_id", 0).toString()
        presentationName = intent.getStringExtra("presentation_name")

        val mListFragment = DiscussionsFragment()
        val bundle = Bundle()
        bundle.putString("presentation_id", presentationId)
        bundle.putString("presentation_name", presentationName)
        mListFragment.arguments = bundle
        val mFragmentTransaction = supportFragmentManager.beginTransaction()
        // The first pair animates this replace, and the second pair plays only when a back stack
        // pop reverses a transaction.
        mFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        mFragmentTransaction.replace(R.id.fragmentBox, mListFragment)
        mFragmentTransaction.commit()

    }

    fun openDiscussionDetail(discussionId: String, participant: String, time: String, text: String) {
        val mDetailFragment = DiscussionThreadFragment()
        val bundle = Bundle()
        bundle.putString("presentation_id", presentationId)
        bundle.putString("presentation_name", presentationName)
        bundle.putString("discussion_id", discussionId)
        bundle.putString("discussion_text", text)
        bundle.putString("discussion_time", time)
        bundle.putString("discussion_participant", participant)
        mDetailFragment.arguments = bundle
        val mFragmentTransaction = supportFragmentManager.beginTransaction()
        mFragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        mFragmentTransaction.replace(R.id.fragmentBox, mDetailFragment)
        // Naming the entry "replies" puts the thread on the back stack, so onBackPressed returns
        // to the list with enter_from_left and exit_to_right.
        mFragmentTransaction.addToBackStack("replies")
        mFragmentTransaction.commit()
    }

    override fun onBackPressed() {
        val manager = supportFragmentManager
        // The list fragment is committed without a back stack entry, so a count of zero means the
        // list is showing and back leaves the activity.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
        } else {
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }
}
