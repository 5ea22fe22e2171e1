/*
 * Hosts the survey screens in one container. On creation it shows a SurveyListFragment, and
 * startSurveyFragment swaps in a SurveyFragment whose arguments come from a SurveyListObj plus the
 * stored User's id and password. Only survey fragments go on the back stack, so back pops them
 * first and closes the activity once the stack is empty. The bottom navigation either clears the
 * stack and returns to Home or opens Settings on top, and both ways of leaving for good call
 * gConApp.setNeedUpdate(false) first.
 */
package tri.gcon.ihs2020.Activities.Survey

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.view.MenuItem

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Settings
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class SurveyActivity : UpdateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lifts StrictMode checks, so disk and network work on this thread is not flagged from
        // here on.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        setContentView(R.layout.activity_survey)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        startFirstFragment()
    }

    private fun startFirstFragment() {
        val newFragment = SurveyListFragment()

        val ft = supportFragmentManager.beginTransaction()
        // The first pair animates this replace, and the second pair plays when the transaction is
        // popped.
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        // Not added to the back stack, so this list is the root that back returns to.
        ft.replace(R.id.fragmentBox, newFragment)
        ft.commit()
    }

    fun startSurveyFragment(survey : SurveyListObj) {
        val newFragment = SurveyFragment()

        val args = Bundle()
        args.putString("survey_id", survey.id)
        args.putBoolean("is_game", survey.isGame)
        args.putInt("count", survey.optionsCount)
        args.putString("name", survey.name)

        // findFirst may return null, and the !! below then throws, so a User must already be
        // stored.
        var user = db.where(User::class.java).findFirst()
        args.putString("user_id", user!!.id.toString())
        args.putString("user_password", user.password)

        newFragment.arguments = args

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        ft.replace(R.id.fragmentBox, newFragment)
        ft.addToBackStack("Fragment")
        ft.commit()
    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item .itemId) {
            R.id.navigation_home-> {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.setNeedUpdate(false)
                val intent = Intent(this, Home::class.java)
                // CLEAR_TOP reuses a running Home and drops activities above it, and finish() then
                // ends this one too.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
            R.id.navigation_settings -> {
                val intent = Intent(this, Settings::class.java)
                startActivity(intent)
            }
        }
        // Returning true for every item, matched or not, shows it as selected.
        true
    }

    override fun onBackPressed() {
        val fragmentCount = supportFragmentManager.backStackEntryCount
        // Entries on the stack mean a survey is showing, so back only pops it; with none, the
        // activity closes.
        if (fragmentCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            gConApp.setNeedUpdate(false)
            super.onBackPressed()
        }
    }
}
