package tri.gcon.ihs2020.Activities

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import backend.EventServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.MenuButton

@RunWith(RobolectricTestRunner::class)
class HtmlTest {
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    @Test
    fun homeButtonsOpenTheDownloadedPagesAndLinksOpenOtherPages() {
        val home = Launcher.launch()
        // Pairs of Home button number and page name; button 1 with the language cs expects a URL
        // ending in /web/Osummitu_cs.html.
        for ((button, page) in listOf(1 to "Osummitu", 2 to "Mistokonani", 8 to "Partneri")) {
            home.findViewById<MenuButton>(button + 1).performClick()
            val html = Launcher.next(home)
            val webView = html.findViewById<WebView>(R.id.webview)
            assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/web/${page}_${gConApp.settings.language}.html"))
            assertTrue(html.findViewById<TextView>(R.id.top_title).text.isNotEmpty())
            if (button == 1) {
                assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "gcon://Partneri/"))
                assertEquals("Partneri", shadowOf(html).nextStartedActivity.getStringExtra("name"))
                // With checkActivities(true) Robolectric throws when startActivity finds no
                // matching activity, so the next assertion passes only if the tel: link is handled
                // without that exception escaping.
                shadowOf(html.application).checkActivities(true)        // no app here handles tel: links
                assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tel:+38640123456"))
            }
        }
    }

    @Test
    fun aPageThatIsNotThereAsksToCheckTheConnection() {
        val home = Launcher.launch()
        // The page name Missing has no page, so the screen loads HTML data holding the
        // check_internet_connection text instead of a URL.
        val html = Launcher.open(Intent(home, Html::class.java).putExtra("name", "Missing"))
        val data = shadowOf(html.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
        assertTrue(data.contains(html.getString(R.string.check_internet_connection)))
    }
}
