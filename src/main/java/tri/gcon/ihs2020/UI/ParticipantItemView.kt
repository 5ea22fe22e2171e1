/*
 * Builds one row for a participant by inflating participant_info_view into this RelativeLayout.
 * Based on the participant's fields and the networking setting, it adds an info toggle button, a
 * message button, a Facebook icon and an HTML description. Photo loading is separate and runs only
 * when setImg is called: it sizes the photo from the screen width, then shows a cached file from
 * the app's external "participant" directory. If no file exists, it queues a Volley download that
 * shows the bitmap and writes it to that file, so later rows read the photo from disk.
 * disableInfoAndRollup expands the description and removes the info button.
 */
package tri.gcon.ihs2020.UI

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable

import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R

class ParticipantItemView(context: Context, participant: Participant) : RelativeLayout(context) {

    var participant: Participant
    var view: View = View.inflate(context, R.layout.participant_info_view, null)
    /**
     * Both buttons are assigned only when their conditions in checkButtons hold, so reading
     * infoButton otherwise throws, which disableInfoAndRollup catches.
     */
    lateinit var infoButton: ActionButton
    lateinit var networkingButton: ActionButton

    init {
        // Each row fills the parent width, wraps its height and keeps a 10 dp top margin.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, getPxfromDP(10f), 0, 0) }
        this.participant = participant

        // The inflated view must be added before checkButtons, because buttons_box is looked up
        // through this layout's own findViewById, which searches only attached children.
        this.addView(view)

        checkButtons()
    }

    private fun checkButtons() {
        // The info button appears when the description or any of the five link fields is
        // non-empty.
        if (participant.description.length > 0 ||
            participant.facebook.length > 0 ||
            participant.twitter.length > 0 ||
            participant.linkedin.length > 0 ||
            participant.www.length > 0 ||
            participant.instagram.length > 0
        ) {
            infoButton = ActionButton(
                context,
                context.getString(R.string.button_info),
                buttonType.INFO,
                true,
                {
                    // Each tap flips description_box between GONE and VISIBLE.
                    if (view.findViewById<LinearLayout>(R.id.description_box).visibility == View.GONE) {
                        view.findViewById<LinearLayout>(R.id.description_box).visibility = View.VISIBLE

                    } else {
                        view.findViewById<LinearLayout>(R.id.description_box).visibility = View.GONE
                    }

                }
            )

            view.findViewById<View>(R.id.separator1).visibility = View.VISIBLE

            // At density 2.0 the 25 dp icon becomes 50 by 50 px.
            var width = getPxfromDP(25f)
            var height = getPxfromDP(25f)

            val layout = LinearLayout.LayoutParams(width, height)

            // Only Facebook gets an icon, which opens the link with ACTION_VIEW; the social row is
            // set to GONE right after the icon is added.
            if (participant.facebook != null) {
                val image = ImageView(context)
                image.setPadding(getPxfromDP(2f), getPxfromDP(2f), getPxfromDP(2f), getPxfromDP(2f))
                image.layoutParams = layout
                image.setImageDrawable(context.getDrawable(R.drawable.iconfacebook))
                image.setOnClickListener {
                    val browserIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(participant.facebook))
                    context.startActivity(browserIntent)
                }
                view.findViewById<LinearLayout>(R.id.social).addView(image)
                view.findViewById<LinearLayout>(R.id.social).visibility = View.GONE
            }

            // The info button is added before the message button, so buttons_box shows info first.
            findViewById<MyFlowLayout>(R.id.buttons_box).addView(infoButton)
        }

        if (gConApp.settings.networking) {
            networkingButton = ActionButton(
                context,
                context.getString(R.string.messsage),
                buttonType.MESSAGE,
                false,
                {
                    // There are three cases: inside Networking the messages open directly, which
                    // throws if the id is null; otherwise a participant with networking gets an
                    // intent to Networking; anyone else gets a toast.
                    if (gConApp.currentActivity is Networking) {
                        (context as Networking).startMessages(participant.id!!)
                    } else if (participant.networking) {
                        val intent = Intent(context, Networking::class.java).apply {
                            putExtra(
                                "start",
                                "message"
                            )
                            putExtra(
                                "participant_id",
                                participant.id as Serializable?
                            )
                        }
                        // The intent is started only when checkActivation returns true, and
                        // nothing else happens here otherwise.
                        if (gConApp.currentActivity.checkActivation()) {
                            gConApp.currentActivity.startActivity(intent)
                        }
                    } else {
                        gConApp.currentActivity.createToast(context.getString(R.string.dont_have_networking))
                    }
                }
            )
            findViewById<MyFlowLayout>(R.id.buttons_box).addView(networkingButton)
        }

        // The description is wrapped in an HTML page that styles the body with the Titillium Web
        // font, referenced by an absolute asset URL since the base URL passed is empty.
        if (participant.description.length > 0) {
            view.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
            var webSettings = view.findViewById<WebView>(R.id.description).settings
            webSettings.setJavaScriptEnabled(true)
            val text =
                "<html>" +
                        "<head>" +
                        "<style type=\"text/css\">" +
                        "@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}" +
                        "body {font-family: Titillium Web;font-size: medium;}" +
                        "</style>" +
                        "</head>" +
                        "<body>" +
                        participant.description +
                        "</body>" +
                        "</html>"

            view.findViewById<WebView>(R.id.description)
                .loadDataWithBaseURL("", text, "text/html", "UTF-8", "")
        } else {
            // The separator is hidden when there is no description text.
            view.findViewById<View>(R.id.separator3).visibility = View.GONE
        }
    }

    /**
     * The context must be an Activity, or the cast throws.
     */
    fun setImg() {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        // For a screen 1080 px wide, the photo is 360 px tall, and background_box gets 180 px of
        // top margin plus 15 dp plus 180 px of top padding.
        val height = width / 3

        view.findViewById<RoundedImageView>(R.id.participant_photo).layoutParams.height = height
        view.findViewById<LinearLayout>(R.id.background_box).setPadding(0, getPxfromDP(15f) + (height / 2), 0, 0)

        var lp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, height / 2, 0, 0)

        view.findViewById<LinearLayout>(R.id.background_box).layoutParams = lp


        getParticipantDrawable(participant)
    }

    private fun getParticipantDrawable(participant: Participant) {
        // Only the name part of photo_file is taken, so the file stays inside the directory.
        val file = File(context.getExternalFilesDir("participant")!!.absolutePath + "/" + File("${participant.photo_file}").name)
        // A cached file is decoded straight from its path, with no network request.
        if (file.exists()) {
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))

        } else {
            // Without a cached file, the photo is requested by participant id, and emptyphoto
            // shows until the download listener replaces it.
            var URL = gConApp.settings.SERVER_URL() + "participant/" + participant.id + "/photo"
            val externalStorage = context.getExternalFilesDir("participant")
            val path = externalStorage!!.absolutePath
            download(URL, path, "/" + file.name)
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        }
    }
    private fun download(link: String, path: String, fileName: String) {
        val queue = gConApp.mInstance.getRequestQueue()
        Log.e("LINK", link)
        Log.e("FileName", fileName)
        // Width and height 0 ask Volley not to scale the image down. The listener runs on the main
        // thread, so the bitmap is set there while the file write goes to a new thread. On error
        // the failure is only logged and the placeholder stays.
        queue.add(
            ImageRequest(link,
                Response.Listener { response ->
                    Thread {saveImageToInternalStorage(response, path, fileName)}.start()
                    view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(response)
                }, 0, 0, null,
                Response.ErrorListener {
                    it.printStackTrace()
                    Log.e("DownloadError", it.toString())
                })
        )
    }

    /**
     * The bitmap is written as JPEG at quality 100 to path plus fileName, replacing any file with
     * that name.
     */
    fun saveImageToInternalStorage(bitmap: Bitmap, path: String, fileName: String) {

        // Get the context wrapper instance
        val wrapper = ContextWrapper(context)

        // Initializing a new file
        var file = File(path)

        // Create a file to save the image
        file = File(file, "$fileName")

        try {
            // Get the file output stream
            val stream: OutputStream = FileOutputStream(file)

            // Close stream when done, also when compress or flush throws
            stream.use {
                // Compress bitmap
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)

                // Flush the stream
                stream.flush()
            }
        } catch (e: IOException){ // Catch the exception
            // A failed write is only logged, and the row still shows the downloaded bitmap.
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }

    /**
     * The pixel count is truncated, so 2 dp at density 1.5 gives 3 px.
     */
    private fun getPxfromDP(dp: Float): Int {
        val metrics = getResources().getDisplayMetrics()
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    /**
     * The description stays open and the info button is hidden and removed from buttons_box. The
     * empty catch covers rows where infoButton was never assigned.
     */
    fun disableInfoAndRollup(){
        view.findViewById<LinearLayout>(R.id.description_box).visibility = View.VISIBLE
        try {
            infoButton.visibility = View.GONE
            if (findViewById<MyFlowLayout>(R.id.buttons_box).childCount > 0){
                findViewById<MyFlowLayout>(R.id.buttons_box).removeView(infoButton)
            }
        } catch (e: Exception) {
        }
    }
}
