/*
 * Holds the app's feature switches and event configuration, along with runtime filter state, the
 * display size and a lazily loaded stored user. The configuration is read once from the bundled
 * config.json asset while the object is being built. Because loading runs in the constructor, a
 * missing asset or key makes construction itself fail. SERVER_URL builds on the database name read
 * here, and gConApp and ScreenHelper read and write several of these fields directly.
 */
package tri.gcon.ihs2020.Library

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.where
import org.json.JSONObject
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.Objects.User
import java.io.InputStream
import java.util.Date
import java.util.Locale

class Settings(private val context: Context){

    var user : User? = null
    /**
     * Queries Realm for the first stored User only while nothing is cached. Once a user is found,
     * every later call returns it from the field. While no user exists, each call queries again.
     */
    fun getSavedUser(): User?{
        if(user == null){
            val realm = Realm.getDefaultInstance()
            realm.where<User>().findFirst()?.let{
                user = it
            }
            // The instance stays open for the cached user only; with none stored it is closed.
            if(user == null) realm.close()
        }
        return user
    }
    val savedUser: User? @JvmName("savedUserOf") get() = getSavedUser()
    /**
     * Returns the cache as it is, without querying, so it stays null until getSavedUser has found
     * a user.
     */
    @JvmName("userOf") fun getUser() = user

    var display_width = 0
    var display_height = 0

	/**
	 * loadJson overwrites every flag here except networking_button, which keeps false.
	 */
	var networking = false
	var poster_rating = false
	var poster_download = false
	var poster_note = false
	var poster_discussion = false
	var poster_personal = false
	var programme_activation = false
	var question_activation = false
	var timeline_activation = false
	var timeline_programme = false
	var presentation_rating = false
	var presentation_download = false
	var presentation_note = false
	var session_rating = false
	var poster_activation = false
	var survey_activation = false
	var voting_activation = false
	var support_activation = false
	var news_activation = false
	var personal_activation = false
	var networking_button = false
	var event_live_activation = false

	/**
	 * None of this filter and day state comes from config.json; it starts empty.
	 */
	var activeFilter = false
	var filterTag: RealmList<Tag> = RealmList<Tag>()
	var filterDate: Date? = null
	var filterWithoutTag = false
	var changePersonal: Date? = null
    var savedDay : Day? = null

	var activation= false
	/**
	 * A value of 9 makes ScreenHelper lay out square buttons with equal gaps.
	 */
	var buttons = 0

    var DB_NAME = ""

    /**
     * language1 keeps its default and language2 comes from config.json. language holds 1 or 2, as
     * chosen by gConApp's language selection.
     */
    var language1 = "cs"
    var language2 = "en"
    var language = 1

    /**
     * loadJson replaces all of these defaults except filter.
     */
    var multilanguage = true
    var presentation_discussions = true
    var personal = true
    var timeline = true
    var filter = true

    init {
        loadJson()

        val locale: Locale = Locale.getDefault()

        Log.e("language", locale.displayName)
    }

    /**
     * DB_NAME comes from config.json, so this is only meaningful after loadJson has run. The system
     * property gcon.server points the app at another backend, such as the local stand-in.
     */
    fun SERVER_URL(): String {
        // With DB_NAME set to conf and no property set, the result is the default host followed by
        // /api/conf/.
        return System.getProperty("gcon.server", "https://api.eventapp.example") + "/api/" + DB_NAME + "/"
    }



    private fun loadJson(){

        val assets: AssetManager = context.assets
        val ins: InputStream = assets.open("config.json")
        // The buffer is sized from available() and filled by a single read; the bytes are then
        // decoded as UTF-8.
        val size: Int = ins.available()
        val buffer = ByteArray(size)
        ins.read(buffer)
        ins.close()

        val json = String(buffer, charset("UTF-8"))

        // getString, getInt, getBoolean and getJSONObject throw JSONException when a key is absent
        // or has the wrong type, so every key read below is required.
        val settings = JSONObject(json)
        DB_NAME = settings.getString("database")
        buttons = settings.getInt("buttons_count")
        multilanguage = settings.getBoolean("multilanguage")
        language2 = settings.getString("language2")
        activation = settings.getBoolean("activation")

        val programme = settings.getJSONObject("programme")
        timeline = programme.getBoolean("timeline")
        presentation_rating = programme.getBoolean("pres_rating")
        session_rating = programme.getBoolean("sess_rating")
        presentation_discussions = programme.getBoolean("discussion")
        presentation_download = programme.getBoolean("download")
        presentation_note = programme.getBoolean("note")
        personal = programme.getBoolean("personal")
        networking = programme.getBoolean("networking")
        programme_activation = programme.getBoolean("activation")

        // This local shadows the timeline property for the rest of the method, which is why the
        // property is assigned above it. The local personal below shadows its property the same
        // way.
        val timeline = settings.getJSONObject("timeline")
        timeline_activation = timeline.getBoolean("activation")
        timeline_programme = timeline.getBoolean("programme")

        val posters = settings.getJSONObject("posters")
        poster_rating = posters.getBoolean("rating")
        poster_download = posters.getBoolean("download")
        poster_note = posters.getBoolean("note")
        poster_discussion = posters.getBoolean("discussion")
        poster_personal = posters.getBoolean("personal")
        poster_activation = posters.getBoolean("activation")

        val news = settings.getJSONObject("news")
        news_activation = news.getBoolean("activation")

        val personal = settings.getJSONObject("personal")
        personal_activation = personal.getBoolean("activation")

        question_activation = settings.getJSONObject("questions").getBoolean("activation")
        survey_activation = settings.getJSONObject("survey").getBoolean("activation")
        voting_activation = settings.getJSONObject("voting").getBoolean("activation")
        support_activation = settings.getJSONObject("support").getBoolean("activation")
        event_live_activation = settings.getJSONObject("event_live").getBoolean("activation")
    }
}
