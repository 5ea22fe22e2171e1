/*
 * Adds or removes one poster, presentation, session or topic from the user's personal list on the
 * server, and shows the current state as an add or delete icon. A click shows a progress dialog
 * that cannot be cancelled, then sendToServer loads the stored User from Realm asynchronously and
 * posts the credentials, the action and the item attribute to the "personal" endpoint through
 * Volley. When the server grants access, the button flips inPersonal, swaps the icon, shows a
 * toast, records the change time in the settings, and rebuilds the local Personal records through
 * updatePersonal. createDialog must run before sendToServer, because every outcome dismisses the
 * lateinit dialog.
 */
package tri.gcon.ihs2020.UI

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import org.json.JSONArray
import org.json.JSONObject

import java.util.Date

import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

/**
 * type chooses the JSON attribute name, id is its value, and inpersonal sets the starting icon and
 * the action of the first click.
 */
class PersonalButton(context: Context, type: PersonalType, id:Int, inpersonal: Boolean):LinearLayout(context) {

    val SINGLE_BUTTON: Int = 1
    val HEADER_TYPE: Int = 0
    /**
     * Assigned again on each click in createDialog, and dismissed by the success, error and
     * no-user paths, so it must exist before sendToServer runs.
     */
    private lateinit var dialog: Dialog

    /**
     * True means the item is currently in the personal list; it selects both the action sent and
     * the icon, and it changes only after the server grants access.
     */
    private var inPersonal: Boolean = true
    private var isDown = false


    init{
        // Inflated without a parent, so its layout params are set by hand further down before it
        // is added.
        val mParentWrapper = View.inflate(getContext(), R.layout.action_button, null)
        inPersonal = inpersonal

        val mButtonName = mParentWrapper
            .findViewById<View>(R.id.button_name) as TextView

        mButtonName.text = context.getString(R.string.button_personal)


        mParentWrapper.setOnClickListener {
            createDialog()
            // Read at click time, so after a successful toggle the next click sends the opposite
            // action; for example, an item already in the list sends "remove".
            val status = if (inPersonal) "remove" else "add"
            // Maps the enum to the attribute name the server expects, for example TOPIC to
            // "id_topic".
            when (type){
                PersonalType.POSTER -> sendToServer( "id_poster",id, status)
                PersonalType.PRESENTATION -> sendToServer( "id_presentation",id, status)
                PersonalType.SESSION -> sendToServer( "id_session",id, status)
                PersonalType.TOPIC -> sendToServer( "id_topic",id, status)
            }
        }

        // 3dp in pixels; at density 2.0 this is 6px, used for the top and bottom padding.
        val offset = getPxfromDP(3f)

        mParentWrapper.setPadding(getPxfromDP(5f), offset, getPxfromDP(7f), offset)


        // The icon shows the action a tap will perform: delete when the item is in the list, add
        // when it is not.
        if (inPersonal){
            mParentWrapper.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.icondelpersonal))
        }else{

            mParentWrapper.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconaddpersonal))

        }

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        params.setMargins(0, getPxfromDP(5f), getPxfromDP(5f), 0)

        mParentWrapper.setLayoutParams(params)
        addView(mParentWrapper)
    }

    private fun createDialog()
    {
        dialog  = Dialog(context)
        // Not cancellable, so the user cannot close it; only a callback dismisses it.
        dialog.setCancelable(false)
        val v: View = LayoutInflater.from(context).inflate(R.layout.progress_bar_update, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent background with no dimming leaves only the progress layout visible over
        // the screen.
        dialog.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(v)
        dialog.show()
    }



    private fun sendToServer(type:String, id:Int, action:String){
        val URL = gConApp.getSettings().SERVER_URL() + "personal"

        val params = JSONObject()

        val realm = Realm.getDefaultInstance()

        // findAllAsync returns at once; the rows become usable only when the change listener
        // fires.
        val resultUser = realm.where(User::class.java).findAllAsync()

        resultUser.addChangeListener(RealmChangeListener<RealmResults<User>> {

            // Removing the listener first keeps later changes to User rows from sending the
            // request again.
            resultUser.removeAllChangeListeners()

            // With no stored user, the request is skipped and the connection toast is shown
            // instead.
            if (resultUser.size>0){

                // Only the first stored User supplies the credentials.
                params.put("user_id", resultUser[0]!!.id)

                params.put("user_password", resultUser[0]!!.password)

                params.put("action", action)

                params.put("attribute", type)

                params.put("attribute_value", id)


                val jsonRequest: JsonObjectRequest =
                    JsonObjectRequest(
                        Request.Method.POST, URL, params,
                        Response.Listener { response ->

                            dialog.dismiss()

                            // If access is false, the dialog closes and nothing else changes: no
                            // toast, no state flip, no local update.
                            if (response.getBoolean("access")){

                                gConApp.settings.changePersonal = Date()

                                // Assigns the negation. The new value then decides which toast and
                                // icon are shown.
                                inPersonal =! inPersonal

                                if (inPersonal){
                                    Toast.makeText(context, context.getString(R.string.toast_added_to_your_personal),Toast.LENGTH_SHORT).apply{
                                        setGravity(Gravity.NO_GRAVITY, 0, 0)
                                        show()
                                    }
                                    // Searches this layout's children, which include the inflated
                                    // button's icon.
                                    findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.icondelpersonal))
                                }else{
                                    Toast.makeText(context, context.getString(R.string.toast_removed_to_your_personal),Toast.LENGTH_SHORT).apply{
                                        setGravity(Gravity.NO_GRAVITY, 0, 0)
                                        show()
                                    }
                                    findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconaddpersonal))
                                }

                                // The server returns the whole personal list, which replaces the
                                // local copy instead of patching it.
                                val personalArray = response.getJSONArray("personal")

                                updatePersonal(personalArray)

                            }
                        },
                        Response.ErrorListener {
                            // Any Volley failure, such as a timeout, no network or a server error,
                            // gets the same connection toast.
                            dialog.dismiss()
                            Toast.makeText(context, context.getString(R.string.check_internet_connection),Toast.LENGTH_SHORT).show()
                        })

                gConApp.mInstance.requestQueue.add(jsonRequest)

            }else{
                dialog.dismiss()
                Toast.makeText(context, context.getString(R.string.check_internet_connection),Toast.LENGTH_SHORT).show()
            }

            // The credentials are copied into params, so the instance is no longer needed.
            realm.close()

        })
    }

    /**
     * Replaces every stored Personal with the array's entries, using each entry's index as its id.
     */
    internal fun updatePersonal(personalArray: JSONArray) {

            // re supplies the query whose rows are deleted, while real holds the write transaction
            // and the lookups; both are closed at the end.
            val re = Realm.getDefaultInstance()

            val real = Realm.getDefaultInstance()

            val result = re.where(Personal::class.java).findAll()
            real.beginTransaction()
            result.deleteAllFromRealm()
            // Ids become 0 to n-1 in array order; an empty array leaves the Personal table empty
            // after the delete.
            for (i in 0 until personalArray.length()) {
                val personal = Personal()
                personal.id = i
                val currentPersonal = personalArray.getJSONObject(i)
                // Only the first non-null key in the order poster, presentation, session, topic is
                // linked; findFirst gives null when no local row has that id, which leaves the
                // link empty.
                if (!currentPersonal.isNull("id_poster")) {
                    personal.poster = real.where(Poster::class.java)?.equalTo("id", currentPersonal.getInt("id_poster") )?.findFirst()
                } else if (!currentPersonal.isNull("id_presentation")) {
                    personal.presentation = real.where(Presentation::class.java)?.equalTo("id", currentPersonal.getInt("id_presentation") )?.findFirst()
                } else if (!currentPersonal.isNull("id_session")) {
                    personal.session = real.where(Session::class.java)?.equalTo("id", currentPersonal.getInt("id_session") )?.findFirst()
                } else if (!currentPersonal.isNull("id_topic")) {
                    personal.topic = real.where(Topic::class.java)?.equalTo("id", currentPersonal.getInt("id_topic") )?.findFirst()
                }
                real.insertOrUpdate(personal)
            }

            // The delete and all the inserts are committed together in one transaction.
            real.commitTransaction()

            re.close()
            real.close()
    }



    private fun getPxfromDP(dp: Float): Int {
        val r = resources
        // toInt truncates, so 7dp at density 1.5 gives 10.5, which becomes 10.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()).toInt()
    }
}
