/*
 * Handles Firebase Cloud Messaging events for the app. An incoming message is only acted on when
 * it has a notification payload whose click action is "support" or "networking". If the current
 * activity is the matching screen, that screen's messages are reloaded; otherwise a non-cancelable
 * dialog titled with the notification body offers to open it. The code reads
 * gConApp.currentActivity, casts it to UpdateActivity, and runs all UI work through runOnUiThread,
 * because FCM delivers messages off the main thread. A refreshed token is saved in default shared
 * preferences under "firebaseToken" and handed to gConApp.mInstance.setToken; getFirebaseToken
 * reads the saved value back.
 */
package tri.gcon.ihs2020.Library

import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Activities.SupportChat.OrganizerChat
import tri.gcon.ihs2020.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        remoteMessage.data.isEmpty()
        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {

            // Message from support chat
            if (remoteMessage.notification!!.clickAction == "support")
            {
                // Open dialog
                if (remoteMessage.notification != null){
                    // The notification body is passed on as the dialog title; body!! requires that
                    // the notification has a body.
                    openSupportDialog(remoteMessage.notification!!.body!!)
                }
            }
            // Message from networking
            else if (remoteMessage.notification!!.clickAction== "networking")
            {
                // Open dialog
                if (remoteMessage.notification != null){
                    openNetworkingDialog(remoteMessage.notification!!.body!!)
                }
            }
        }
    }

    /**
     * Everything here sits inside try, so a failed cast of the current activity or a null
     * component name is logged instead of thrown.
     */
    private fun openNetworkingDialog(panel_name: String?) {
        try {
            val mContext = gConApp.currentActivity as UpdateActivity

            // Reload messages if networking is already open, otherwise show dialog
            val cn: ComponentName? = mContext.componentName
            // shortClassName is relative to the app package, so this matches only when Networking
            // is in front; it then refreshes messages instead of showing a dialog.
            if (cn!!.shortClassName == ".Activities.Networking") {
                mContext.runOnUiThread {
                    (mContext as Networking).downloadMessages()
                }
            } else
            {
                // Open dialog
                mContext.runOnUiThread {

                    // Create dialog
                    val dialog = Dialog(mContext)

                    // Dialog properties
                    dialog.setCancelable(false)

                    // Inflate root
                    val rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_notification,null)

                    // Borderless style
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                    // Set title
                    rootView.findViewById<TextView>(R.id.title).text = panel_name

                    // Set event listeners
                    rootView.findViewById<LinearLayout>(R.id.close_button).setOnClickListener {
                        // Close dialog
                        dialog.dismiss()
                    }
                    // The intent is built with the service as context but started from the current
                    // activity, so no new-task flag is added.
                    rootView.findViewById<LinearLayout>(R.id.open_button).setOnClickListener {
                        val mainIntent = Intent(this@MyFirebaseMessagingService, Networking::class.java);
                        gConApp.currentActivity.startActivity(mainIntent)
                        dialog.dismiss()
                    }

                    // Set root as content view
                    dialog.setContentView(rootView)

                    // Because setCancelable(false) was set, only the two buttons can close this
                    // dialog.
                    dialog.show()

                }
            }
        } catch (e : Exception) {
            // Caught exceptions are logged under the tag "Chyba" and the message is dropped.
            Log.e("Chyba", e.toString())
        }

    }

    /**
     * Mirrors openNetworkingDialog for OrganizerChat but has no try/catch, so a failing cast or a
     * null component name propagates to onMessageReceived.
     */
    private fun openSupportDialog(panel_name : String) {

        // Reload messages if support chat is already open, otherwise show dialog
        val mContext = gConApp.currentActivity as UpdateActivity

        val cn: ComponentName? = mContext.componentName
        // When OrganizerChat is already in front, its messages are reloaded and no dialog is
        // shown.
        if (cn!!.shortClassName == ".Activities.SupportChat.OrganizerChat") {
            mContext.runOnUiThread {
                (mContext as OrganizerChat).downdloadNewMessages()
            }
        } else
        {
            // Open dialog
            mContext.runOnUiThread {

                // Create dialog
                val dialog = Dialog(mContext)

                // Dialog properties
                dialog.setCancelable(false)

                // Inflate root
                val rootView = LayoutInflater.from(mContext).inflate(R.layout.dialog_notification,null)

                // Borderless style
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                // Set title
                rootView.findViewById<TextView>(R.id.title).text = panel_name

                // Set event listeners
                rootView.findViewById<LinearLayout>(R.id.close_button).setOnClickListener {
                    // Close dialog
                    dialog.dismiss()
                }
                rootView.findViewById<LinearLayout>(R.id.open_button).setOnClickListener {
                    // Opens OrganizerChat on top of the current activity, then closes the dialog.
                    val mainIntent = Intent(this@MyFirebaseMessagingService, OrganizerChat::class.java);
                        gConApp.currentActivity.startActivity(mainIntent)
                        dialog.dismiss()
                    }

                    // Set root as content view
                    dialog.setContentView(rootView)

                    dialog.show()

                }
            }

    }

    /**
     * FCM calls this when the registration token is first created or later replaced.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: " + token)
        sendRegistrationToServer(token)
    }
    private fun sendRegistrationToServer(token: String?) {

        // The token is stored even when null; a null value passed to putString removes the key.
        setPreferences("firebaseToken", token, gConApp.mInstance.applicationContext)

        if (token != null)
            // Only a non-null token is handed to the app instance.
            gConApp.mInstance.setToken(token)

        Log.d(TAG, "sendRegistrationTokenToServer($token)")
    }

    //funkcia na ziskanie tokenu z pameti telefona
    fun getFirebaseToken(): String? {
        // Returns null when no token has been stored yet.
        return getPreferences("firebaseToken", gConApp.mInstance.applicationContext)
    }

    /**
     * Builds a system notification that opens Home with CLEAR_TOP; FLAG_ONE_SHOT lets the pending
     * intent fire only once.
     */
    private fun sendNotification(messageBody: String?) {
        val intent = Intent(this, Home::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)
        val channelId = "gCon1"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.filter)
                .setContentTitle("My title")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above a notification without a registered channel is not shown, so
            // channel "gCon1" is created before notify.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed ID 0 means each new notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    /*spristupnuje ulozene data v pameti telefona
    potrebuje sa na ukladanie notification tokenu
     */
    private fun setPreferences(key: String?, value: String?, context: Context?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString(key, value)
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit()
    }

    private fun getPreferences(key: String?, context: Context?): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Passes null as the default, so a missing key returns null.
        return preferences.getString(key, null)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
