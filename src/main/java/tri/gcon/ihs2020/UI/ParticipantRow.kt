/*
 * Builds one list row that shows a participant's name, an optional speaker icon and a photo. The
 * constructor inflates the layout, fills in the name and then picks where the photo comes from. A
 * placeholder is shown when there is no photo file name or the name resolves outside the
 * participant folder. A cached file is used when it exists. Otherwise a placeholder is shown while
 * the photo is fetched from the server. A fetched bitmap is shown at once and written to that
 * folder on a background thread, so later rows with the same file name load it from disk.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R

class ParticipantRow(
        context: Context,
        participant: Participant,
        speaking: Boolean,
        reverseName: Boolean = false
) : LinearLayout(context) {
    var view: View
    var participant: Participant

    init {
        view = View.inflate(context, R.layout.participant_row, null)
        val nameLabel = view.findViewById<TextView>(R.id.participant_name)
        val name = participant.firstname + " " + participant.surname
        nameLabel.text = name
        // This branch overwrites the label that was just set, so firstname "Ana" and surname "Lee"
        // show as "Lee Ana".
        if (reverseName) {
            val nameLabel = view.findViewById<TextView>(R.id.participant_name)
            val name = participant.surname + " " + participant.firstname
            nameLabel.text = name
        }
        this.participant = participant

        if (speaking) {
            val speakImage = view.findViewById<ImageView>(R.id.speaker)
            speakImage.visibility = View.VISIBLE
        }

        // This call must come after participant is assigned, because getParticipantDrawable reads
        // both participant and the inflated view.
        getParticipantDrawable()

        // The layout was inflated with no parent, so it appears only once it is added to this row.
        addView(view);
    }

    private fun getParticipantDrawable() {
        if (participant.photo_file == null) {

            val emptyPhoto = view.findViewById<RoundedImageView>(R.id.participant_photo)
            emptyPhoto.setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        }
        else {

            // The non-null assertion means a null return from getExternalFilesDir throws here.
            val imageFile = File(context.getExternalFilesDir("participant")!!.absolutePath + "/" + participant.photo_file)
            // Canonical paths catch names such as "../x" that would land outside the folder; such
            // rows keep the placeholder.
            if (!isInsideDirectory(File(context.getExternalFilesDir("participant")!!.absolutePath), imageFile)) {

                val emptyPhoto = view.findViewById<RoundedImageView>(R.id.participant_photo)
                emptyPhoto.setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
            } else if (imageFile.exists()) {

                val myImage: RoundedImageView = view.findViewById(R.id.participant_photo)
                val myBitmap = Drawable.createFromPath(imageFile.path)
                //get my image view from xml and then set the bitmap to image view
                myImage.setImageDrawable(myBitmap)
            } else {

                // The URL is built from participant.id, while photo_file only decides where the
                // result is saved.
                val LINK = gConApp.settings.SERVER_URL() + "participant/" + participant.id  + "/photo"

                val FILEPATH = context.getExternalFilesDir("participant")!!.absolutePath
                // The placeholder is set after the request is queued; the success listener
                // replaces it when the bitmap arrives.
                download(LINK, FILEPATH, "/" + participant.photo_file)

                val emptyPhoto = view.findViewById<RoundedImageView>(R.id.participant_photo)
                emptyPhoto.setImageDrawable(context.getDrawable(R.drawable.emptyphoto))

            }
        }
    }

    private fun download(link: String, path: String, fileName: String) {
        // volly is library which helps to handle network request efficiently
        val queue: RequestQueue = gConApp.mInstance.getRequestQueue()
        Log.e("LINK", link)
        Log.e("FileName", fileName)

        // this is used to create an image request initially it will be in bitmap
        val imageRequest: ImageRequest = ImageRequest(link, Response.Listener { response ->
            val thread: Thread = object : Thread() {
                override fun run() {
                    // saving the requested image as jpg
                    saveImageToInternalStorage(response, path, fileName)
                }
            }

            // storage IO runs on a separate thread, off the UI thread
            thread.start()
            //Setting downloaded image to view.
            val myImage: RoundedImageView = view.findViewById(R.id.participant_photo)
            // The bitmap is shown without waiting for the save thread, so the image appears even
            // if writing it fails.
            myImage.setImageBitmap(response)
        }, 0, 0, null, null,
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    Log.e("DownloadError", error.toString())
                })

        // Every row that lacks a cached photo downloads it on the app's one request queue.
        queue.add(imageRequest)
    }

    /**
     * The containment check is repeated here because this public method takes its path and name
     * from callers. It writes a JPEG at quality 100 over any existing file. Errors are logged and
     * never thrown.
     */
    fun saveImageToInternalStorage(bitmap: Bitmap, path: String, fileName: String) {
        val cw = ContextWrapper(context)
        //Path
        val directory = File(path)
        val mypath = File(directory, fileName)
        if (!isInsideDirectory(directory, mypath)) {
            Log.e("ImageError", "Invalid image file name: $fileName")
            return
        }
        var fos: OutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // use closes the stream even if compress throws.
            fos.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        return try {
            // Appending the separator stops a sibling folder such as "participant2" from matching
            // "participant", and the directory itself does not match. An IOException during
            // canonicalization counts as outside.
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }
}
