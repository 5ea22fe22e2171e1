package tri.gcon.ihs2020

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: starts the backend stand-in, then the app under Robolectric as Android does, writes a screenshot of the
 * launcher screen to target/screenshots/ and prints the texts it shows. Not a test; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStarter {

    @Test
    fun start() {
        // The server is up before the launch, so the app's first requests get replies.
        val server = Launcher.backend()
        val activity = Launcher.launch()
        val decor = activity.window.decorView
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // here.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.name}: screenshot ${file.absolutePath}")
        println("texts: " + Launcher.texts(decor))
        // The latest dialog stays recorded after it is dismissed, so it is printed only while
        // still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("dialog: " + Launcher.texts(it.window!!.decorView)) }
        server.stop()
    }
}
