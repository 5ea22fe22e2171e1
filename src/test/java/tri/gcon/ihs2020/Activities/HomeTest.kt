/*
 * Checks that Home shows twelve menu buttons and that the third one asks Android to start the news
 * screen.
 */
package tri.gcon.ihs2020.Activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.ihs2020.Activities.News.NewsActivity
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.UI.MenuButton

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeShowsTwelveButtonsAndNewsOpensTheNewsScreen() {
        val home = Launcher.launch() as Home
        // Button n is found by the view id n + 1, so the ids run from 2 to 13.
        val buttons = (1..12).map { home.findViewById<MenuButton>(it + 1) }
        assertEquals(12, buttons.count { it != null && it.isShown })
        // buttons[2] is button 3; the test reads only the intent Home asked to start and does not
        // create the news activity.
        buttons[2].performClick()
        assertEquals(NewsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
