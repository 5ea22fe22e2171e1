/*
 * Shows one locally stored HTML page inside a WebView, with the page chosen by the intent's "name"
 * extra and a bottom bar for home and settings. onCreate opens a Realm instance and starts an
 * async query for the HtmlObject with that name. When the results arrive it loads the downloaded
 * file for the current language, or a message page when there is no record or no file, and then
 * sets the WebView options and link handling. The Realm instance is held from onCreate until
 * onDestroy closes it.
 */
package tri.gcon.ihs2020.Activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.HtmlObject
import tri.gcon.ihs2020.R
import java.io.File

class Html : UpdateActivity() {
        /**
         * The listener returns true, so the tapped item is shown as selected.
         */
        private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    // Passing null with POP_BACK_STACK_INCLUSIVE pops every fragment back stack
                    // entry, not just the top one.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    gConApp.needUpdate = false

                    val intent = Intent(this, Home::class.java)
                    // With CLEAR_TOP, if Home is already in the task, the activities above it are
                    // finished and Home is brought forward; finish() then ends this page as well.
                    intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_settings -> {

                    val intent = Intent(this, Settings::class.java)
                    startActivity(intent)

                }
            }

            true
        }

        private lateinit var realm: Realm

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_html)

            val name = intent.getStringExtra("name")

            val bottomNavigationBar = findViewById<BottomNavigationView>(R.id.navigation)
            bottomNavigationBar.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

            realm = Realm.getDefaultInstance()

            val query = realm.where(HtmlObject::class.java)
            // findAllAsync returns at once with results that are not yet loaded, so the page can
            // only be built in the change listener once the query completes.
            val html_list = query.equalTo("name", name).findAllAsync()

            // The listener removes itself on its first call, so the page is built once and later
            // changes to matching records do not reload it.
            html_list.addChangeListener(RealmChangeListener<RealmResults<HtmlObject>> { element ->
                element.removeAllChangeListeners()

                // With no record for this name, the page shows the connection message, styled with
                // the font bundled in the assets.
                if (element.size == 0)
                {
                    val data = "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>" +
                            getString(R.string.check_internet_connection) + "</body></html>"
                    findViewById<WebView>(R.id.webview).loadDataWithBaseURL("", data, "text/html", "UTF-8", "")
                }
                else {
                    var html_object: HtmlObject

                    // Only the first match is used, so duplicate names after the first are
                    // ignored.
                    html_object = element[0]!!

                    // The file name is the record's name plus the language setting; for example,
                    // name "program" and language "en" give web/program_en.html under the app's
                    // external files directory.
                    if (File(applicationContext.getExternalFilesDir("web")?.absolutePath + "/" + html_object.name + "_" + gConApp.settings.language + ".html").exists()) {

                        findViewById<WebView>(R.id.webview).loadUrl("file:///" + applicationContext.getExternalFilesDir("web")?.absolutePath + "/" + html_object.name + "_" + gConApp.settings.language + ".html")

                        val topTitle = findViewById<TextView>(R.id.top_title)

                        topTitle.text = html_object.title_1
					    
                        // One zoom flag on the record turns on, or off, both pinch zoom and the
                        // on-screen zoom controls.
                        findViewById<WebView>(R.id.webview).settings.builtInZoomControls = html_object.zoom
                        findViewById<WebView>(R.id.webview).settings.setSupportZoom(html_object.zoom)
                        findViewById<WebView>(R.id.webview).settings.displayZoomControls = html_object.zoom
                    } else {
                        val data = "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>" +
                                getString(R.string.check_internet_connection) + "</body></html>"
                        findViewById<WebView>(R.id.webview).loadDataWithBaseURL("", data, "text/html", "UTF-8", "")
                    }
                }

                // These settings sit outside the branches, so they apply to both the loaded file
                // and the message page.
                findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
                findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
                findViewById<WebView>(R.id.webview).settings.allowFileAccessFromFileURLs = false
                findViewById<WebView>(R.id.webview).settings.allowUniversalAccessFromFileURLs =
                    false
                findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
                findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
                findViewById<WebView>(R.id.webview).settings.mediaPlaybackRequiresUserGesture =
                    true

                findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)

                try {
                    // Any exception while setting the client is swallowed, and the WebView then
                    // keeps its default link handling.
                    findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String
                        ): Boolean {
                            if (url.toLowerCase().indexOf("gcon://") != -1) {
                                val delimiter = "gcon://"
                                val r_name = url.substring(delimiter.length, url.length - 1)

                                // gcon:// links open another local page by its name

                                val intent = Intent(
                                    this@Html,
                                    Html::class.java
                                )

                                // Each gcon link stacks a new Html activity on top, so back
                                // returns to the page that held the link.
                                intent.putExtra("name", r_name)


                                startActivity(intent)

                                return true
                            } else {
                                // Every other link leaves the WebView and goes to whatever app
                                // handles ACTION_VIEW; with no such app the tap does nothing.
                                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                try {
                                    startActivity(i)
                                } catch (e: ActivityNotFoundException) {
                                }
                                return true
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            })
        }

        override fun onDestroy() {
            // This closes the Realm instance opened in onCreate, which the async query and its
            // listener depend on.
            realm.close()
            super.onDestroy()
        }

        override fun onBackPressed() {
            // needUpdate is cleared before leaving, as the home button also does.
            gConApp.needUpdate = false
            super.onBackPressed()
        }

}
