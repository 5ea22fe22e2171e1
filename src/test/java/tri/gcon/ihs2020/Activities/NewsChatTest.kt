/*
 * Tests the news list and the support chat against a local event server. News rows come newest
 * first with a type icon and a New label until seen, and the list shows a single text row when
 * there is no news or the server is down. The support chat shows the conversation and, while open,
 * polls every six seconds for newer messages; a message the user sends must appear once. Screens
 * open by tapping Home buttons through Comms.open.
 */
package tri.gcon.ihs2020.Activities

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import backend.EventServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tri.gcon.ihs2020.Launcher.launch
import tri.gcon.ihs2020.Activities.Comms.open
import tri.gcon.ihs2020.Activities.Comms.rows
import tri.gcon.ihs2020.Activities.Comms.text
import tri.gcon.ihs2020.Activities.Comms.pass
import tri.gcon.ihs2020.Activities.SupportChat.OrganizerChat
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.SupportMessage
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ChatRow

@RunWith(RobolectricTestRunner::class)
class NewsChatTest {
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    @Test
    fun newsShowTypeAndUnreadLabelOrTheEmptyRowOrTheConnectionRow() {
        val home = launch()
        // Both starting news items are removed, so the first opening shows only the empty row.
        server.remove("news", 1)
        server.remove("news", 2)
        assertEquals(listOf("No news yet."), rows(open(home, 3).get()).map { text(it, R.id.empty_text) })

        server.addNews("Registration is open.", "info")
        server.addNews("Hall B is closed.", "alert")
        open(home, 3)                                   // shown once, so read
        server.addNews("The lift is out of order.", "warning")
        val news = rows(open(home, 3).get())
        // Newest first: the item added last heads the list.
        assertEquals(listOf("The lift is out of order.", "Hall B is closed.", "Registration is open."), news.map { text(it, R.id.news_text) })
        // Each news type has its own drawable: warning, alert and info.
        assertEquals(listOf(R.drawable.iconnewswarning, R.drawable.iconnewsalert, R.drawable.iconnewsinfo),
            news.map { shadowOf(it.findViewById<ImageView>(R.id.news_type).drawable).createdFromResId })
        // Only the item added after the last opening still carries the New label.
        assertEquals(listOf(true, false, false), news.map { it.findViewById<View>(R.id.news_new).isShown })

        server.stop()
        // With the server stopped the list shows the connection row instead of the news seen
        // before.
        assertEquals(listOf("Please check your internet connection."), rows(open(home, 3).get()).map { text(it, R.id.empty_text) })
    }

    @Test
    fun supportChatShowsTheConversationAndFetchesNewerMessagesEverySixSeconds() {
        val home = launch()
        val screen = open(home, 9)
        val chat = screen.get() as OrganizerChat
        val welcome = listOf("Welcome! Write to us here if you need any help during the congress.", "Lost and found is at the registration desk.")
        assertEquals(welcome, chat.messagesList.map { it.text })
        // The two welcome messages in order, both in the chat's data and as rows on the left.
        assertEquals(welcome, rows(chat).map { text(it, R.id.left_text) })

        val user = gConApp.settings.savedUser!!.id!!
        server.supportReply(user, "The cloakroom is next to Hall A.")
        // Six seconds is one poll interval, so the reply is fetched and shown as the last row.
        pass(6)
        assertEquals("The cloakroom is next to Hall A.", text(rows(chat).last(), R.id.left_text))

        screen.pause().stop()                           // away for longer than a poll, then back
        // Seven seconds pass while the chat is stopped, longer than one poll.
        pass(7)
        server.supportReply(user, "Coffee is served in the foyer.")
        screen.restart().resume()
        pass(6)
        // After the resume the next poll fetches the second reply; each reply is listed once,
        // after the welcome.
        assertEquals(welcome + "The cloakroom is next to Hall A." + "Coffee is served in the foyer.", chat.messagesList.map { it.text })
    }

    @Test
    fun anOrganisersMessageCarryingATimestampShowsOnTheLeft() {
        val message = SupportMessage().apply { id = "9"; text = "See you at the desk."; time = "10:00"; timeStamp = "1600000001" }
        // A message with a timeStamp is from the organisers; its row shows the time, then the
        // text.
        assertEquals(listOf("10:00", "See you at the desk."), Launcher.texts(ChatRow(RuntimeEnvironment.getApplication(), message)))
    }

    @Test
    fun aMessageSentComesBackInTheListOnceOnTheSendersSide() {
        val chat = open(launch(), 9).get() as OrganizerChat
        val field = chat.findViewById<EditText>(R.id.message_text)
        shadowOf(chat).setCurrentFocus(field)           // the user types into the field
        field.setText("Where is Hall B?")
        chat.findViewById<View>(R.id.send).performClick()
        Launcher.settle()
        pass(6)
        // The sent message comes back from the server on the next poll but is listed only once.
        assertEquals(1, chat.messagesList.count { it.text == "Where is Hall B?" })
        // The sender's own message uses the text view, not left_text.
        assertEquals("Where is Hall B?", text(rows(chat).last(), R.id.text))
        // Sending empties the field.
        assertEquals("", field.text.toString())
    }
}
