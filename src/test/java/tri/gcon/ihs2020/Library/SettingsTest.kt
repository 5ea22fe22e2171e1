/*
 * Builds Settings from the Robolectric application and checks the database name, button count,
 * second language and feature flags it reads, and the path of its server URL.
 */
package tri.gcon.ihs2020.Library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun configJsonSetsTheFlags() {
        val settings = Settings(RuntimeEnvironment.getApplication())
        assertEquals("ihs2020", settings.DB_NAME)
        assertEquals(12, settings.buttons)
        assertEquals("en", settings.language2)
        assertTrue(settings.multilanguage && settings.activation && settings.timeline && settings.personal)
        assertTrue(settings.poster_rating && settings.survey_activation && settings.event_live_activation)
        // Only the end of the URL is checked, so the test passes whatever host and port it starts
        // with.
        assertTrue(settings.SERVER_URL().endsWith("/api/ihs2020/"))
    }
}
