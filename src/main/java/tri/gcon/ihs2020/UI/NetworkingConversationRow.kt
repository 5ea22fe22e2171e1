/*
 * Builds one row of a networking conversation list for a participant, showing their name, the last
 * message, an optional new-message marker and a photo. The photo comes from three sources in turn:
 * a placeholder when the participant has no photo file name, a cached file in the app's
 * "participant" external files folder, or a download from the server. A downloaded bitmap is shown
 * at once and written to that folder on a background thread, so later rows find the cached file.
 * Both reading and writing pass the file name through isInsideDirectory first.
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
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R

/**
 * The lastMessage text and the newMessage flag are used only during init; the participant is kept
 * for the photo lookup.
 */
class NetworkingConversationRow(context: Context, // Параметры
                                participant: Participant,
                                lastMessage: String,
                                newMessage: Boolean) : LinearLayout(context) {

    lateinit var view : View
    lateinit var participant : Participant

    init {
        // Инициализация компонента
        view = View.inflate(getContext(),R.layout.networking_conversation_row,null)
        // Trim drops the spare space when one name part is empty, e.g. firstname "Ann" and surname
        // "" give "Ann".
        view.findViewById<TextView>(R.id.participant_name).text = "${participant.firstname} ${participant.surname}".trim()
        this.participant = participant
        // Only a true flag changes the marker; otherwise it keeps the visibility set in the
        // layout.
        if (newMessage == true) {
            val new_message = view.findViewById<TextView>(R.id.new_message)
            new_message.visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.last_message).text = lastMessage

        // The photo is set before the row is added; a later download callback writes into this
        // same inflated view.
        getParticipantDrawable()
        addView(view)
    }

    private fun getParticipantDrawable() {
        // Функция получения изображения пользователя
        // Проверить наличие изображения в памяти устройства
        if (participant.photo_file == null){
            // Загружаем пустое изображение
            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(context.getDrawable(R.drawable.emptyphoto))
        } else {
            // getExternalFilesDir can return null when shared storage is unavailable, which the
            // check below treats like an unsafe name.
            val participantDir = context.getExternalFilesDir("participant")
            val imgFile = File(participantDir?.getAbsolutePath()+"/"+participant.photo_file)

            // A name such as "../x.jpg" resolves outside the folder and falls back to the
            // placeholder.
            if (participantDir == null || !isInsideDirectory(participantDir, imgFile)) {
                // Имя файла указывает за пределы папки участников
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(
                        context.getDrawable(R.drawable.emptyphoto)
                )
            } else if(imgFile.exists()){
                // Загружаем изображение из памяти устройства
                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(
                        Drawable.createFromPath(imgFile.path)
                )
            } else {
                // Ссылка
                val link = gConApp.settings.SERVER_URL()+"participant/${participant.id}/photo"
                // Загрузить изображение в память устройства и добавить в путь Drawable
                download(link, context.getExternalFilesDir("participant")!!.absolutePath, "/${participant.photo_file}")
                // Временная заглушка

                view.findViewById<RoundedImageView>(R.id.participant_photo).setImageDrawable(
                        context.getDrawable(R.drawable.emptyphoto)
                )
            }
        }
    }

    /**
     * Every row that lacks a cached photo downloads it on the app's one request queue.
     */
    private fun download(link: String, path: String, fileName: String) {
        // Width and height 0 ask Volley for the image at full size, with no scaling.
        val requestQueue = gConApp.mInstance.getRequestQueue()
        Log.e("LINK", link.toString())
        Log.e("FileName",fileName.toString())
        //  link - ссылка на изображение, которое надо загрузить
        var imageRequest = ImageRequest(link, Response.Listener<Bitmap> { bitmap ->

                        val thread = Thread(Runnable {
            // Writing the file happens off the main thread, while Volley delivers this listener on
            // the main thread, so the view is updated directly below.
            saveImageToInternalStorage(bitmap, path, fileName)
                        })
                        thread.start();


            view.findViewById<RoundedImageView>(R.id.participant_photo).setImageBitmap(bitmap)
        }, 0, 0, null, null,
                     Response.ErrorListener { error ->
            // в случае ошибки
            error.printStackTrace()
            // On failure the placeholder set earlier stays and nothing is retried.
            Log.e("DownloadError",  error.toString() )
                     })

        requestQueue.add(imageRequest)
    }

    fun saveImageToInternalStorage(bitmap: Bitmap, path: String, fileName: String) {

        val cw = ContextWrapper(context)
        val directory = File(path)

        val mypath = File(directory, fileName)

        // The check is repeated here because this method is public and may get any name;
        // File(directory, fileName) joins the two, so the caller's leading "/" still lands inside
        // the folder.
        if (!isInsideDirectory(directory, mypath)) {
            Log.e("ImageError", "Invalid file name: $fileName")
            return
        }

        var fos: OutputStream? = null

        try {
            //  fos  - OutputStream, поток для создания файла
            fos = FileOutputStream(mypath)
            // use closes the stream even when compress throws; JPEG at quality 100 is written.
            fos.use {
                // Записываем картинку jpg
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                    100, fos)
                fos.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("ImageError", e.toString())
        }
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        return try {
            // Canonical paths resolve ".." and links; the appended separator keeps a sibling such
            // as "participant2" from matching "participant", and the folder itself does not count
            // as inside. An IOException counts as outside.
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }
}
