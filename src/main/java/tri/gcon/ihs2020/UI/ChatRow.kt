/*
 * Renders one support message as a right-hand or left-hand chat row, choosing the side by whether
 * sender_id is set. The left branch can show a participant photo. getParticipantDrawable first
 * looks for a cached JPEG in the app's external participant directory. Otherwise download fetches
 * the photo through the app's Volley queue, shows the bitmap and hands it to
 * saveImageToInternalStorage on a new thread. The cache file name combines the participant ID and
 * the timestamp, so a different timestamp means a different file.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.SupportMessage
import tri.gcon.ihs2020.R

class ChatRow(context: Context, supportMessage: SupportMessage) : LinearLayout(context) {

    /**
     * Holds the right-hand row view; per instance only one of view1 and view0 is set.
     */
    var view1: View? = null
    /**
     * Holds the left-hand row view; the photo code dereferences it with !!, so it must be assigned
     * before getParticipantDrawable runs.
     */
    var view0: View? = null

    init {
        // The same params object is applied to this row and to its inflated child, so both span
        // the full width.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams = params

        // The two layouts use different view ids for time and text, so each branch looks up its
        // own.
        if (supportMessage.sender_id != null) {
            val view = View.inflate(context, R.layout.chat_row_right, null)
            view1 = view

            view.findViewById<TextView>(R.id.time).text = supportMessage.time
            view.findViewById<TextView>(R.id.text).text = supportMessage.text

            view.layoutParams = params
            addView(view)
        } else {
            val view = View.inflate(context, R.layout.chat_row_left, null)
            view0 = view

            view.findViewById<TextView>(R.id.left_time).text = supportMessage.time
            view.findViewById<TextView>(R.id.left_text).text = supportMessage.text

            view.layoutParams = params
            addView(view)

            // This runs only where sender_id is null, so a photo is fetched only when both the
            // sender and the timestamp are known.
            if(supportMessage.timeStamp != null && supportMessage.sender_id != null) {
                getParticipantDrawable(supportMessage.sender_id!!, supportMessage.timeStamp!!)
            }


        }
    }

    // Shows the cached participant photo if present, otherwise downloads it
    private fun getParticipantDrawable(participantID: String, timestamp: String) {
        // For example, participant p7 with timestamp 1600 gives p7_1600.jpeg; the existence check
        // and the later save both use this name.
        val photoPath = "${participantID}_${timestamp}.jpeg"
        val path = context.getExternalFilesDir("participant")!!.absolutePath + "/" + photoPath
        val file = File(path)

        if(file.exists()) {
            // Decodes the cached file synchronously on the calling thread, which is the UI thread
            // during construction.
            view0!!.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(Drawable.createFromPath(file.path))
        } else {
            val URI = gConApp.settings.SERVER_URL() + "participant/" + participantID + "/photo"
            val path = context.getExternalFilesDir("participant")!!.absolutePath
            // The leading slash is harmless here, because File(parent, child) in
            // saveImageToInternalStorage still resolves the name under path.
            val fileName = "/$photoPath"

            download(URI, path, fileName)
        }



    }

    private fun download(url: String, path: String, fileName: String) {

        // Every row that downloads uses the app's one request queue.
        val queue = gConApp.mInstance.getRequestQueue()
        Log.e("LINK", url)
        Log.e("FileName", fileName)

        // Max width and height of 0 ask Volley not to downscale the image.
        val request = ImageRequest(
            url,
            Response.Listener { bitmap ->
                Thread( Runnable {
                    saveImageToInternalStorage(bitmap, path, fileName)
                }).start()
                view0!!.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)


            }, 0, 0, null, null,
            Response.ErrorListener { error ->
                error.printStackTrace()
                // On failure nothing is cached and the photo view keeps what it had, so a later
                // row for the same message tries again.
                Log.e("DownloadError", error.toString())
            })


        queue.add(request)

    }

    /**
     * Writes the bitmap as a quality-100 JPEG to path/fileName, replacing any existing file; use
     * closes the stream even if compress throws, and an IOException only gets logged.
     */
    fun saveImageToInternalStorage(bitmap: Bitmap, path: String, fileName: String) {
        val wrapper = ContextWrapper(context)

        var file = File(path)
        file =
            File(file, fileName)
        try {
            val stream: OutputStream = FileOutputStream(file)
            stream.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }

}
