/*
 * Builds one list row that shows a participant's name, company and country, plus a round photo.
 * The constructor fills in the text first. It then looks for the photo in the app's external
 * "participant" directory. A file found there is shown at once. Otherwise a placeholder is shown
 * while the shared Volley queue fetches the image, which is then displayed and written to that
 * directory on a separate thread, so later rows find the file. With rollout on, a tap calls
 * onClick and toggles a bottom box whose buttons go through the hosting Networking activity, and
 * rollback closes that box.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable

import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R

class NetworkingParticipantRow(context: Context,
                               participant: Participant,
                               reverseName: Boolean = false,
                               rollout: Boolean = true) : LinearLayout(context) {
    /**
     * Inflated without a parent and attached only by the addView at the end of init.
     */
    var view = View.inflate(context, R.layout.networking_participant_row, null)
    var participant: Participant
    /**
     * Runs on every tap before the box is toggled. setClick replaces it.
     */
    var onClick: () -> Unit = {}

    init {
        view.findViewById<TextView>(R.id.participant_name).text = "${participant.firstname} ${participant.surname}"

        if(reverseName)
            // Overwrites the text set just above, so "Ann Lee" is shown as "Lee Ann".
            view.findViewById<TextView>(R.id.participant_name).text = "${participant.surname} ${participant.firstname}"
        this.participant = participant

        // The separator is used only when both fields are filled. A company with an empty country
        // shows just the company, because trim drops the trailing space.
        if(participant.company.isNotEmpty() && participant.country.isNotEmpty())
            view.findViewById<TextView>(R.id.participant_company)
                .text = "${participant.company} | ${participant.country}".trim()
        else
            view.findViewById<TextView>(R.id.participant_company)
                .text = "${participant.company} ${participant.country}".trim()

        // Reads this.participant, so it has to come after the assignment above.
        getParticipantDrawable()

        if(rollout) {
            view.setOnClickListener {
                onClick()
                // Each tap flips the box between VISIBLE and GONE.
                if (view.findViewById<LinearLayout>(R.id.bottom_box).visibility == View.VISIBLE)
                    view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.GONE
                else {
                    view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.VISIBLE
                    // The button listeners are set again each time the box opens, replacing the
                    // earlier ones. The cast requires the row's context to be a Networking
                    // activity.
                    view.findViewById<LinearLayout>(R.id.message_button).setOnClickListener{
                        (context as Networking).startMessages(participant.id!!)
                    }
                    view.findViewById<LinearLayout>(R.id.info_button).setOnClickListener{
                        // Active participants open Programme with start set to "participant" and
                        // their id. Everyone else goes to the Networking info screen.
                        if(participant.participation == "active") {
                            val programme = Intent(gConApp.currentActivity, Programme::class.java)
                            programme.putExtra("start", "participant")
                            programme.putExtra("participant_id", participant.id as Serializable?)
                            gConApp.currentActivity.startActivity(programme)
                        }else {
                            (context as Networking).startParticipantInfo(participant.id!!)
                        }
                    }
                }

            }

        } else {
            // Without rollout no click listener is set, and only the info icon is revealed.
            view.findViewById<ImageView>(R.id.info).visibility = View.VISIBLE
        }
        addView(view)
    }

    /**
     * Hides the box without calling onClick.
     */
    fun rollback() {
        view.findViewById<LinearLayout>(R.id.bottom_box).visibility = View.GONE
    }

    fun setClick(click: () -> Unit) {
        onClick = click
    }

    private fun getParticipantDrawable() {
        if (participant.photo_file == null) {
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        }
        else {
            val directory: File = context.getExternalFilesDir("participant")!!
            // Only the name part of photo_file is taken, so the file stays inside the directory.
            val mypath = "${directory.absolutePath}/${File(participant.photo_file!!).name}"
            val file: File = File(mypath)
            if (file.exists()) {
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))
            }
            //Otherwise download the file
            else {
                val urlFile = "${gConApp.settings.SERVER_URL()}participant/${participant.id}/photo"
                // The name carries a leading slash, and File(directory, name) still treats it as a
                // child of the directory. The placeholder set next stays until the response
                // arrives.
                download(urlFile, directory.absolutePath, "/${file.name}")
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
            }
        }
    }

    private fun download(link: String, path: String, fileName: String): Unit {
        // Every row that downloads uses the app's one request queue.
        val queue = gConApp.mInstance.getRequestQueue()

        // The two zeros ask Volley for the bitmap at full size.
        val imageRequest = ImageRequest(
            link,
            Response.Listener<Bitmap> { bitmap ->
                val thread = Thread(Runnable {
                    // The disk write runs off the thread that delivers the response, while the
                    // bitmap is shown right away.
                    saveImageToInternalStorage(bitmap, path, fileName)
                })
                thread.start()
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)
            },
            0, 0, null, null,
            Response.ErrorListener { error ->
                error.printStackTrace()
                // Failures are only logged. The placeholder stays, and the next row built for this
                // participant tries the download again because no file exists.
                Log.e("DownloadError", "$error")
            })

        Log.e("LINK", link)
        Log.e("FileName", fileName)
        queue.add(imageRequest)
    }

    fun saveImageToInternalStorage(bitmap: Bitmap, path: String, fileName: String): Unit {
        val cw: ContextWrapper = ContextWrapper(context)
        val directory: File = File(path)
        val mypath: File = File(directory, fileName)
        var fos: OutputStream? = null

        try {
            // FileOutputStream creates or truncates the file, and use closes it even if compress
            // throws. The JPEG is written at quality 100.
            fos = FileOutputStream(mypath)
            fos.use {
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // On failure no complete file is left, so a later row downloads the photo again.
            Log.e("ImageError", "$e")
        }
    }


}
