/*
 * Hosts the networking screens as fragments swapped into R.id.fragmentBox, with the first one
 * chosen from the intent's "start" extra. The public start methods replace the current fragment.
 * Conversations and the participant module replace it without a back stack entry. Participant
 * info, the participant list with networking and, by default, messages are pushed under a named
 * entry. Back presses pop those entries first and only leave the activity when none remain.
 */
package tri.gcon.ihs2020.Activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import tri.gcon.ihs2020.Fragments.Networking.Conversations
import tri.gcon.ihs2020.Fragments.Networking.Messages
import tri.gcon.ihs2020.Fragments.Networking.ParticipantsModule
import tri.gcon.ihs2020.Fragments.Networking.ParticipantsNetworking
import tri.gcon.ihs2020.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R

class Networking : UpdateActivity(){
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                gConApp.needUpdate = false
                val intent = Intent(this, Home::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)

                finish()
            }
            R.id.navigation_settings -> {

                val intent = Intent(this, Settings::class.java)
                startActivity(intent)

            }
        }

        // Returning false leaves the tapped item unselected in the bar, unlike Html, which returns
        // true.
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networking)

        val bottomNavigationBar = findViewById<BottomNavigationView>(R.id.navigation)
        bottomNavigationBar.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // "participants" opens the module, "message" opens a chat, and any other value or a
        // missing extra falls back to conversations.
        if (intent.getStringExtra("start") == "participants") {
            startParticipantModule()
        } else  if (intent.getStringExtra("start") == "message") {
            // A missing participant_id becomes 0; with backstack false, the chat has no entry to
            // pop, so back leaves the activity.
            startMessages(intent.getIntExtra("participant_id", 0),false)
        } else
            startConversations()


    }


    private fun startConversations(){
        val conversation = Conversations()

        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment currently fills fragmentBox.
        transaction.replace(R.id.fragmentBox, conversation)
        val isPop = transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    fun startParticipantModule(){
        val participantsModule = ParticipantsModule()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, participantsModule)
        val isPop = transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    fun startParticipantInfo(participant_id:Int) {

        val participantInfo = PassiveParticipantFragment()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, participantInfo)
        val isPop = transaction.isAddToBackStackAllowed

        val arguments = Bundle()

        // The id travels in the fragment's arguments Bundle, which PassiveParticipantFragment
        // reads under "participant_id".
        arguments.putInt("participant_id", participant_id)
        participantInfo.arguments = arguments

        transaction.addToBackStack("aboutParticipant")

        transaction.commit()
    }

    fun downloadMessages() {
        // This does nothing when no fragment is visible or when the visible one is not a Messages
        // screen.
        when (val fragment = getVisibleFragment()) {
            is Messages -> {
                fragment.updateMessages()
            }
        }
    }

    private fun getVisibleFragment(): Fragment? {
        val fragments = this@Networking.supportFragmentManager.fragments
        var visibleFragment: Fragment? = null
        // The last visible fragment in the manager's list wins, and the result is null when none
        // is visible.
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible)
                visibleFragment = fragment
        }
        return visibleFragment
    }

    fun startParticipantsWithNetworking(){
        val participantsWithConnection = ParticipantsNetworking()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, participantsWithConnection)
        val isPop = transaction.isAddToBackStackAllowed

        transaction.addToBackStack("participants")
        transaction.commit()
    }

    fun startMessages(participant_id:Int, backstack:Boolean = true){
        val messages = Messages()

        val arguments = Bundle()
        // The receiver id is stored as a string, not an int, under "receiver_id"; for example, 42
        // becomes "42".
        arguments.putString("receiver_id", participant_id.toString())
        messages.arguments = arguments

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, messages)


        val isPop = transaction.isAddToBackStackAllowed

        // Callers pass false only for the first screen, so that back exits rather than returning
        // to an empty container.
        if (backstack) {
            transaction.addToBackStack("messages")
        }


        transaction.commit()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // One entry is popped per press, so each pushed screen needs its own back press.
        if (fm.backStackEntryCount > 0) {
            Log.i("MainActivity", "popping backstack")
            fm.popBackStack()
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super")
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }

}
