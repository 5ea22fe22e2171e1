/*
 * Synchronises a local Realm copy of a conference programme with a server, and downloads HTML
 * preview files into app storage. CheckUpdate sends the stored user's credentials and the last
 * programme timestamp, blocks until the reply arrives, then replaces each table the reply
 * contains, one transaction per section. Sections are processed in dependency order, so later rows
 * can link to rows written earlier. checkHtmlUpdate fetches a list of changed preview files and
 * streams each one to disk through downloadFile, which uses targetFile to keep the written path
 * inside the target folder. Both sync calls need a User row, which anonymouseRegistration creates,
 * and both keep their progress timestamps in the default SharedPreferences through getPreferences
 * and setPreferences.
 */
package tri.gcon.ihs2020.Library

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture

import io.realm.Realm
import io.realm.RealmList

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat

import org.json.JSONObject

import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Hall
import tri.gcon.ihs2020.Objects.HtmlObject
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.Objects.User

/**
 * Stateless holder: every helper lives in the companion object and is called on the class itself,
 * and the nested AsyncTask repeats the file-download loop for background use.
 */
class UpdateHelper {
    companion object {
        /**
         * Odeslani dat na server a pripadne nasledna aktualizace
         */

        fun CheckUpdate(context: UpdateActivity): Boolean {
            // This Realm instance belongs to this call. The early return below and the finally
            // block close it. Because the call blocks on the network, it is meant to run on a
            // worker thread, not the UI thread.
            val db = Realm.getDefaultInstance()
            Log.e("Update Start", "now")
            val queue = gConApp.mInstance.getRequestQueue()
            val url = "${gConApp.settings.SERVER_URL()}data"
            // One RequestFuture serves as both the success listener and the error listener, so
            // future.get() either returns the JSON body or throws with the Volley error wrapped
            // inside.
            val future = RequestFuture.newFuture<JSONObject>()
            val params = JSONObject()
            val userQ = db.where(User::class.java)
            val user = userQ.findAll()
            // With no stored User there are no credentials to send, so the sync stops before any
            // request is made; anonymouseRegistration has to have stored a user first.
            if (user.isEmpty()) {
                db.close()
                return false
            }
            params.put("user_id", user[0]!!.id)
            params.put("user_password", user[0]!!.password)
            params.put("token", gConApp.mInstance.getToken())
            // On the first run the key is missing and getPreferences returns "0", so the server
            // receives "0" as the timestamp.
            params.put("timestamp", getPreferences("timestamp_programme",context))
            // The log line uses a reparsed copy with the password removed. Removing it from the
            // copy leaves params, which still carries the password, unchanged.
            Log.e("params", JSONObject(params.toString()).apply { remove("user_password") }.toString())
            // Volley's JsonObjectRequest sends a POST when a JSON body is given. The body is
            // params and the future receives the reply.
            val request = JsonObjectRequest(url, params, future, future)
            queue.add(request)
            // Allows 20000 ms per attempt before Volley retries, using the library's default retry
            // count and backoff multiplier.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            /**
             * Odeslani na server a cekani na odpoved
             */
            try {
                // Views can only be touched on the UI thread, so the title update is posted there.
                // It runs asynchronously while this thread goes on to wait in future.get().
                context.runOnUiThread {
                    val title =
                        context.updateDialog.findViewById<TextView>(R.id.title)
                    title.visibility = View.VISIBLE
                    val title1 = context.updateDialog.findViewById<TextView>(R.id.title)
                    title1.text = context.getString(R.string.updating_program) + "..."
                }
                // Blocks until Volley delivers the response or an error. Volley delivers on the
                // main thread, so calling this from the main thread would never return. An error
                // surfaces as an exception and ends in the catch below.
                val response = future.get()
                Log.e("Response",response.toString())
                Log.e("Access",response.getString("access"))
                // When access is true, the returned data is applied. When it is false, the local
                // account is wiped and the app is restarted.
                if(response.getBoolean("access")) {
                    Log.e("Updating", "Participants")
                    // Each section is optional. A key missing from "data" leaves that table
                    // exactly as it was, including its stale rows.
                    if (response.getJSONObject("data").has("participant")) {
                        db.beginTransaction()
                        val participants = response.getJSONObject("data").getJSONArray("participant")
                        val parti = db.where(Participant::class.java)
                        val partiR = parti.findAll()
                        // ar starts as every local id, and each id the server sends is removed
                        // from it. What remains is deleted after the loop. Example: local ids
                        // 1,2,3 and server ids 2,3,4 leave ar = [1], so 1 is deleted and 4 is
                        // inserted.
                        var ar = partiR.map { it.id }
                        for (i in 0 until participants.length()) {
                            val part = participants.getJSONObject(i)
                            // `ar - id` builds a new list without that id. An id the server
                            // repeats is removed once and then simply upserted again.
                            if (part.getInt("id") in ar)
                                ar = (ar - part.getInt("id"))
                            // Each row is rebuilt from scratch and upserted by primary key, so
                            // every stored field is overwritten with the server's values.
                            val participant = Participant()
                            participant.id = (part.getInt("id"))
                            participant.firstname = (part.getString("firstname"))
                            participant.surname = (part.getString("surname"))
                            participant.titles_before = (part.getString("titles_before"))
                            participant.title_after = (part.getString("titles_after"))
                            participant.participation = (part.getString("participation"))
                            participant.country = (part.getString("country"))
                            participant.company = (part.getString("company"))
                            participant.function = (part.getString("function"))
                            participant.networking = (part.getBoolean("networking"))
                            participant.instagram = (part.getString("instagram"))
                            participant.facebook = (part.getString("facebook"))
                            participant.twitter = (part.getString("twitter"))
                            participant.linkedin = (part.getString("linkedin"))
                            participant.www = (part.getString("www"))
                            participant.name_search = (part.getString("name_search"))
                            participant.description = (part.getString("description"))
                            // The photo file name is made from the id and the photo timestamp. For
                            // example, id 12 with photo_timestamp 1600 gives "12_1600.jpeg". A
                            // null timestamp clears the name.
                            if (!part.isNull("photo_timestamp")) {
                                participant.photo_file =
                                    part.getString("id") + "_" + part.getString("photo_timestamp") + ".jpeg"
                            }
                            else
                                participant.photo_file = null
                            db.insertOrUpdate(participant)
                        }
                        // Deletes local participants that the server no longer lists, in the same
                        // transaction as the upserts, so both are committed together.
                        db.where(Participant::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                        // A second transaction is opened because user[0] is a managed Realm
                        // object, and its fields may only be written inside a write transaction.
                        db.beginTransaction()
                        val participant_active = db.where(Participant::class.java)
                        val part__active =
                            participant_active.equalTo("id", user[0]!!.id)
                                .equalTo("participation", "active")
                                .findFirst()
                        // The user counts as active only when a participant with the user's own id
                        // exists and has participation "active". A missing participant row makes
                        // the user inactive.
                        user[0]!!.isActive = part__active != null
                        db.insertOrUpdate(user[0])
                        db.commitTransaction()
                    }

                    // Days must be stored before sessions and topics, which look up their Day by
                    // id later in this call.
                    if (response.getJSONObject("data").has("prog_day")) {
                        db.beginTransaction()
                        Log.e("Updating", "Days")
                        val prog_days = response.getJSONObject("data").getJSONArray("prog_day")

                        val paper = db.where(Day::class.java)
                        val paFind = paper.findAll()
                        var ar = paFind.map { it.id }
                        for (i in 0 until prog_days.length()) {
                            val e = prog_days.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))
                            val day = Day()
                            day.id = e.getInt("id")
                            day.name = e.getString("name")
                            val arrayList = RealmList<Int>()
                            // Copies the hall ids in the server's order, including duplicates.
                            // Only the ids are kept here; no Hall objects are linked.
                            for (j in 0 until e.getJSONArray("halls").length())
                                arrayList.add(e.getJSONArray("halls").getInt(j))
                            day.halls_id = arrayList
                            // A value in yyyy-MM-dd form is parsed to midnight of that day in the
                            // device's default time zone. A malformed value throws and ends the
                            // whole sync in the catch.
                            day.date = SimpleDateFormat("yyyy-MM-dd").parse(e.getString("date"))
                            db.insertOrUpdate(day)
                        }
                        db.where(Day::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Halls carry only a name and a sort order. The same stale-id removal as above
                    // applies.
                    if (response.getJSONObject("data").has("prog_hall")) {
                        Log.e("Updating", "Halls")
                        db.beginTransaction()
                        val prog_hall = response.getJSONObject("data").getJSONArray("prog_hall")
                        val hallsQuery = db.where(Hall::class.java)
                        val hall = hallsQuery.findAll()
                        var ar = hall.map { it.id }
                        for (i in 0 until prog_hall.length()) {
                            val e = prog_hall.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))
                            val hall = Hall()
                            hall.id = (e.getInt("id"))
                            hall.name = (e.getString("name"))
                            hall.order = (e.getInt("order"))
                            db.insertOrUpdate(hall)
                        }
                        db.where(Hall::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Tags are written before sessions, presentations, topics and posters, because
                    // all of those resolve primary_tag and tags against the Tag table.
                    if (response.getJSONObject("data").has("prog_tag")) {
                        db.beginTransaction()
                        val prog_tag = response.getJSONObject("data").getJSONArray("prog_tag")
                        val tagQuery = db.where(Tag::class.java)
                        val tag = tagQuery.findAll()
                        var ar = tag.map { it.id }
                        for (i in 0 until prog_tag.length()) {
                            val e = prog_tag.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))

                            val tag = Tag()
                            tag.id = e.getInt("id")
                            tag.color = e.getString("color")
                            tag.order = e.getInt("order")
                            tag.slug = e.getString("slug")
                            tag.description = e.getString("description")
                            db.insertOrUpdate(tag)
                        }
                        db.where(Tag::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Sessions link to Participant, Tag and Day rows. Those are found only if they
                    // were already stored, either earlier in this call or by an earlier sync.
                    if (response.getJSONObject("data").has("prog_session")) {
                        Log.e("Updating", "Sessions")
                        db.beginTransaction()
                        val prog_session =
                            response.getJSONObject("data").getJSONArray("prog_session")

                        val sessionsQ = db.where(Session::class.java)
                        val session = sessionsQ.findAll()
                        var ar = session.map { it.id }
                        for (i in 0 until prog_session.length()) {
                            val e = prog_session.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))
                            val session = Session()
                            Log.e("session", e.getInt("id").toString())
                            Log.e("sessionJson", e.toString())
                            session.id = (e.getInt("id"))
                            session.name = (e.getString("name"))
                            session.time_from = (e.getString("time_from"))
                            session.time_to = (e.getString("time_to"))
                            session.abstractum = (e.getString("abstract"))
                            session.type = (e.getString("type"))
                            session.name_search = (e.getString("name_search"))
                            session.day_id = e.getInt("id_day")

                            session.hall_id = e.getInt("id_hall")
                            // When primary_tag is null, primaryTag is left as a fresh Session has
                            // it. A tag id with no stored Tag gives null.
                            if (!e.isNull("primary_tag")) {
                                val tagiQuery_pri = db.where(Tag::class.java)
                                val tag_pri = tagiQuery_pri.equalTo("id", e.getInt("primary_tag"))
                                session.primaryTag = tag_pri.findFirst()
                            }
                            val tags_ids = RealmList<Int>()
                            val chairs_ids = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("tags").length()) {
                                tags_ids.add(
                                    e.getJSONArray("tags")
                                        .getInt(j)
                                )
                            }
                            // chairs_id keeps the raw ids in the server's order. chairs holds the
                            // matching Participant objects, looked up one id at a time in the same
                            // order.
                            session.chairs = RealmList()
                            for (j in 0 until e.getJSONArray("chairs").length()) {
                                chairs_ids.add(e.getJSONArray("chairs").getInt(j))
                                val chair = db.where(Participant::class.java)
                                    .equalTo("id", e.getJSONArray("chairs").getInt(j)).findFirst()
                                session.chairs.add(chair)

                            }
                            session.tags_id = (tags_ids)
                            session.chairs_id = (chairs_ids)
                            val tagi = db.where(Tag::class.java)
                            // An `in` query returns each matching stored Tag once. So tags may
                            // differ from tags_id in order, and ids with no stored Tag are left
                            // out.
                            val tag = tagi.`in`("id", tags_ids.toTypedArray()).findAll()
                            session.tags = RealmList()
                            session.tags.addAll(tag)

                            val day = db.where(Day::class.java)
                            // Links the Day object as well as storing day_id. The link is null if
                            // that day is not stored.
                            session.day = day.equalTo("id", e.getInt("id_day")).findFirst()
                            db.insertOrUpdate(session)
                        }
                        db.where(Session::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Presentations come after sessions so that the session lookup below can find
                    // rows written earlier in this call.
                    if (response.getJSONObject("data").has("prog_presentation")) {
                        Log.e("Updating", "Presentations")
                        db.beginTransaction()
                        val prog_presentation =
                            response.getJSONObject("data").getJSONArray("prog_presentation")

                        var paper = db.where(Presentation::class.java)
                        val paFind = paper.findAll()
                        var ar = paFind.map { it.id }
                        for (i in 0 until prog_presentation.length()) {
                            val e = prog_presentation.getJSONObject(i)
                            Log.e("presentation", e.toString())
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))

                            val pre = Presentation()
                            pre.id = e.getInt("id")
                            pre.name = (e.getString("name"))
                            pre.time = e.getString("time")
                            pre.order = e.getInt("order")
                            pre.abstractum = (e.getString("abstract"))
                            pre.session_id = e.getInt("id_session")
                            val session = db.where(Session::class.java)
                            // The session link is null when the referenced session is not stored,
                            // but session_id still holds the raw id.
                            pre.session = session.equalTo("id", e.getInt("id_session")).findFirst()
                            pre.in_personal = e.getBoolean("in_personal")
                            pre.approval_icon = (e.getString("approval_icon"))
                            pre.start_time = e.getString("start_time")
                            pre.name_search = e.getString("name_search")
                            pre.has_questions = e.getBoolean("has_questions")
                            val tags_ids = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("tags").length()) {
                                tags_ids.add(e.getJSONArray("tags").getInt(j))
                            }
                            if (!e.isNull("primary_tag")) {
                                val tagi_pri = db.where(Tag::class.java)
                                pre.primaryTag = tagi_pri.equalTo("id", e.getInt("primary_tag"))
                                    .findFirst()
                            }
                            // Speakers are handled like session chairs: a raw id list plus
                            // Participant objects found one by one, in the server's order.
                            val speakers = RealmList<Int>()
                            pre.speakers = RealmList()
                            for (j in 0 until e.getJSONArray("speakers").length()) {
                                speakers.add(e.getJSONArray("speakers").getInt(j))
                                val spea = db.where(Participant::class.java)
                                    .equalTo("id", e.getJSONArray("speakers").getInt(j)).findFirst()
                                pre.speakers.add(spea)

                            }
                            // Authors are appended to the list a new Presentation starts with.
                            // Speakers and tags get a fresh RealmList assigned first; authors do
                            // not.
                            val authors = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("authors").length()) {
                                authors.add(e.getJSONArray("authors").getInt(j))
                                val auth = db.where(Participant::class.java)
                                    .equalTo("id", e.getJSONArray("authors").getInt(j)).findFirst()
                                pre.authors.add(auth)
                            }
                            pre.tags_id = (tags_ids)
                            pre.speakers_id = (speakers)
                            pre.authors_id = (authors)

                            val tagi = db.where(Tag::class.java)
                            val tag = tagi.`in`("id", tags_ids.toTypedArray()).findAll()
                            pre.tags = RealmList()
                            pre.tags.addAll(tag)

                            db.insertOrUpdate(pre)
                        }
                        db.where(Presentation::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Topics are written before posters, because each poster resolves its Topic by
                    // id at the end of its loop.
                    if (response.getJSONObject("data").has("poster_topic")) {
                        db.beginTransaction()
                        Log.e("Updating", "Topic")
                        val prog_poster =
                            response.getJSONObject("data").getJSONArray("poster_topic")

                        var paper = db.where(Topic::class.java)
                        val paFind = paper.findAll()
                        var ar = paFind.map { it.id }
                        for (i in 0 until prog_poster.length()) {
                            val e = prog_poster.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))

                            val pre = Topic()
                            pre.id = e.getInt("id")
                            pre.name = (e.getString("name"))
                            pre.name_search = e.getString("name_search")
                            pre.abstractum = (e.getString("description"))
                            // time_to is read only when time_from is present. When time_from is
                            // null, both times keep their defaults.
                            if (!e.isNull("time_from")) {
                                pre.time_from = (e.getString("time_from"))
                                pre.time_to = (e.getString("time_to"))
                            }
                            if (!e.isNull("primary_tag")) {
                                val tagi_pri = db.where(Tag::class.java)
                                pre.primaryTag = tagi_pri.equalTo("id", e.getInt("primary_tag"))
                                    .findFirst()
                            }
                            val tags_ids = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("tags").length()) {
                                tags_ids.add(e.getJSONArray("tags").getInt(j))
                            }
                            pre.tags_id = (tags_ids)
                            val chairs_ids = RealmList<Int>()

                            for (j in 0 until e.getJSONArray("chairs").length()) {
                                chairs_ids.add(e.getJSONArray("chairs").getInt(j))
                            }
                            pre.chairs_id = (chairs_ids)

                            val tagi = db.where(Tag::class.java)
                            val tag = tagi.`in`("id", tags_ids.toTypedArray()).findAll()
                            pre.tags = RealmList()
                            pre.tags.addAll(tag)

                            // Unlike the session chairs, topic chairs are resolved with one `in`
                            // query. Missing participants are skipped, and the result order
                            // follows the query rather than chairs_id.
                            val chairs = db.where(Participant::class.java)
                            val chairs_rel = chairs.`in`("id", chairs_ids.toTypedArray()).findAll()
                            pre.chairs = RealmList()
                            pre.chairs.addAll(chairs_rel)

                            // A null id_day explicitly clears the day link. A non-null id that
                            // matches no stored Day also gives null.
                            if (!e.isNull("id_day")) {
                                val day = db.where(Day::class.java)
                                pre.day = day.equalTo("id", e.getInt("id_day")).findFirst()
                            } else {
                                pre.day = null
                            }

                            db.insertOrUpdate(pre)
                        }
                        db.where(Topic::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }

                    // Posters are the last programme section. Each one links its authors, tags and
                    // Topic, all of which were written earlier.
                    if (response.getJSONObject("data").has("poster")) {
                        db.beginTransaction()
                        Log.e("Updating", "Posters")
                        val prog_poster =
                            response.getJSONObject("data").getJSONArray("poster")
                        var paper = db.where(Poster::class.java)
                        val paFind = paper.findAll()
                        var ar = paFind.map { it.id }
                        for (i in 0 until prog_poster.length()) {
                            val e = prog_poster.getJSONObject(i)
                            if (e.getInt("id") in ar)
                                ar = (ar - e.getInt("id"))

                            val pre = Poster()
                            pre.id = e.getInt("id")
                            pre.name = (e.getString("name"))
                            pre.name_search = e.getString("name_search")
                            // The poster abstract comes from the "abstracts" key, not the
                            // "abstract" key that sessions and presentations read.
                            pre.abstractum = (e.getString("abstracts"))
                            pre.topic_id = e.getInt("id_topic")
                            if (!e.isNull("primary_tag")) {
                                val tagi_pri = db.where(Tag::class.java)
                                pre.primaryTag = tagi_pri.equalTo("id", e.getInt("primary_tag"))
                                    .findFirst()
                            }
                            val tags_ids = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("tags").length()) {
                                tags_ids.add(e.getJSONArray("tags").getInt(j))
                            }
                            pre.tags_id = (tags_ids)

                            val tagi = db.where(Tag::class.java)
                            val tag = tagi.`in`("id", tags_ids.toTypedArray()).findAll()
                            pre.tags = RealmList()
                            pre.tags.addAll(tag)

                            val authors_ids = RealmList<Int>()
                            for (j in 0 until e.getJSONArray("authors").length()) {
                                authors_ids.add(e.getJSONArray("authors").getInt(j))
                            }
                            pre.authors_id = (authors_ids)

                            val authors = db.where(Participant::class.java)
                            val authors_rel =
                                authors.`in`("id", authors_ids.toTypedArray()).findAll()
                            pre.authors = RealmList()
                            pre.authors.addAll(authors_rel)
                            val top = db.where(Topic::class.java)
                            // topic_id keeps the raw id, and topic links the stored Topic, which
                            // is null if that topic is not stored.
                            pre.topic = top.equalTo("id", e.getInt("id_topic")).findFirst()
                            db.insertOrUpdate(pre)
                        }
                        db.where(Poster::class.java).`in`("id", ar.toTypedArray()).findAll().deleteAllFromRealm()
                        db.commitTransaction()
                    }
                    // Preview descriptors are only upserted. No stale-id removal is done here, so
                    // entries the server drops stay in the table.
                    if (response.getJSONObject("data").has("designer_html")) {
                        val htmlfiles = response.getJSONObject("data").getJSONArray("designer_html")
                        db.beginTransaction()
                        for (i in 0 until htmlfiles.length()) {
                            val e = htmlfiles.getJSONObject(i)
                            val htmlObject = HtmlObject()
                            htmlObject.id = e.getInt("id")
                            htmlObject.name = e.getString("name")
                            htmlObject.title_1 = e.getString("title_1")
                            htmlObject.title_2 = e.getString("title_2")
                            htmlObject.zoom = e.getBoolean("is_zoom")
                            db.insertOrUpdate(htmlObject)
                        }
                        db.commitTransaction()
                    }
                    // The new timestamp is saved only after every section has been committed. If
                    // any section throws, the old value is kept and the next call sends it again.
                    setPreferences("timestamp_programme",response.getString("timestamp"),context)
                }
                else
                {
                    // Access was refused: every stored User is deleted, so later calls find no
                    // credentials until a new registration happens.
                    db.beginTransaction()
                    val paper = db.where(User::class.java)
                    paper.findAll().deleteAllFromRealm()
                    db.commitTransaction()
                    gConApp.settings.user = null
                    val prefs: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = prefs.edit()
                    // Sets firstStart back to true and writes it with commit(), which is
                    // synchronous, so the value is already saved when the restart below happens.
                    editor.putBoolean("firstStart", true)
                    editor.commit()
                    Log.e("Update Error", "ACCESS FALSE")
                    gConApp.currentActivity.restartApp()
                }
            } catch (e: Exception) {
                // Logs the line number of the top stack frame, followed by the exception text. Any
                // parse, network or Realm failure ends the sync with false.
                Log.e("Update Error", "" + e.getStackTrace()[0].lineNumber + e.toString())
                return false
            } finally {
                Log.e("Update STOP", "now")
                db.close()
            }
            // This is also reached after the access-false branch, because that branch returns
            // nothing of its own.
            return true
        }


        /**
         *  Zkontroluje zda od posledniho updatu jsou nove verze html souboru
         */
        fun checkHtmlUpdate(context: UpdateActivity): Boolean
        {
            // This Realm instance is only used to read the stored credentials. The first catch and
            // the later finally both close it.
            val db = Realm.getDefaultInstance()
            var queue = gConApp.mInstance.getRequestQueue()
            var url = gConApp.settings.SERVER_URL() + "previews"
            var future = RequestFuture.newFuture<JSONObject>()
            val params = JSONObject()
            try {
                val users = db.where(User::class.java)
                // findAll()[0] throws when no User is stored. The catch turns that into a false
                // result without sending any request.
                val user = users.findAll()[0]
                params.put("user_id", user.id)
                params.put("user_password", user.password)
            } catch (e: Exception) {
                db.close()
                return false
            }
            Log.e("timestamp",getPreferences("timestamp",context))
            // HTML files have their own timestamp key, separate from the programme timestamp. It
            // is "0" before the first successful run.
            params.put("timestamp",getPreferences("timestamp_html",context))
            val s = JsonObjectRequest(url, params, future, future)
            queue.add(s)
            try {
                val response: JSONObject = future.get()
                Log.e("Response", response.toString())
                // The reply is reparsed into a separate object. Reading html_files throws if that
                // key is missing, which leads to a false result.
                val responseJson = JSONObject(response.toString())
                var allAddFile:Boolean = true
                val array = responseJson.getJSONArray("html_files")
                if (array.length() > 0) {
                    for (i in 0 until array.length()) {
                        context.runOnUiThread {
                            val title =
                                context.updateDialog.findViewById<TextView>(R.id.title)
                            title.visibility = View.VISIBLE
                            // The percentage counts files started so far. With 4 files, the first
                            // shows 25 % and the last shows 100 %. Each posted lambda keeps its
                            // own i.
                            val downloadTitle = context.getString(R.string.downloading_data) + " " + ((((i + 1).toFloat() / array.length()) * 100).toInt()) + " %"
                            val title1 = context.updateDialog.findViewById<TextView>(R.id.title)
                            title1.text = downloadTitle
                        }
                        // Files are downloaded one after another on this thread. A null external
                        // files directory makes downloadFile fail and return false, which marks
                        // the batch incomplete.
                        if(!downloadFile(
                            gConApp.settings.SERVER_URL() + "previews/" + array.getString(i),
                            context.getExternalFilesDir("web")?.absolutePath,
                            "/" + array.getString(i)
                        ))
                            allAddFile = false
                    }
                }
                // The HTML timestamp moves forward only when every file succeeded. Otherwise the
                // same old timestamp is sent next time.
                if(allAddFile)
                    setPreferences("timestamp_html",responseJson.getString("timestamp"),context)
            } catch (e: Exception) {
                Log.e("Update Error", "" + e.toString())
                return false
            } finally {
                Log.e("Update STOP", "now")
                db.close()
            }
            return true
        }


        /**
         * Fuknce cte z prefernci a vraci hodnotu daneho klice
         */
        private fun getPreferences(key: String, context: Context): String? {
            // Returns "0" for a missing key. Both sync calls send that value as the timestamp on
            // their first run.
            val prefs: SharedPreferences =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getString(key, "0")
        }

        /**
         * Fuknce ulozi do prefernci hodnotu daneho klice
         */
        fun setPreferences(key: String, value: String,context:Context) {
            // commit() writes synchronously, so a timestamp saved here is already on disk when the
            // sync method returns.
            val prefs: SharedPreferences =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString(key,value)
            editor.commit()
        }

        /**
         * Stazeni souboru
         */
        fun downloadFile(vararg path: String?):Boolean {
            // Takes the URL, the target directory and a file name beginning with "/". Any failure,
            // including passing fewer than three arguments, is caught and reported as false.
            try {
                val inputStream: InputStream
                val outputStream: OutputStream
                val url = URL(path[0])

                val data = ByteArray(1024)

                // Creates the target directory and any missing parents. If they already exist,
                // nothing changes.
                File(path[1]).mkdirs()
                // targetFile throws when the resolved name would fall outside the directory. That
                // throw becomes a false result, and nothing is written in that case.
                val target = targetFile(path[1], path[2])
                // An existing file is kept here, then truncated when the FileOutputStream opens
                // it, so a download replaces any earlier copy.
                target.createNewFile()
                outputStream = BufferedOutputStream(FileOutputStream(target))
                // The use blocks close both streams even when reading or writing throws. A failed
                // download can still leave a partial file behind.
                outputStream.use {
                    val connection = url.openConnection()

                    inputStream = connection.getInputStream()
                    inputStream.use {
                        // read returns -1 at end of stream. Only the count of bytes actually read
                        // is written, so the last partial buffer is not padded.
                        var count = inputStream.read(data)
                        while (count != -1) {
                            outputStream.write(data, 0, count)
                            count = inputStream.read(data)
                        }
                    }
                }

            } catch (e: Exception) {
                // Every exception, including I/O, URL and path errors, becomes false, and the
                // cause is not logged.
                return false
            }
            return true
        }

        /**
         * Cilovy soubor uvnitr zadane slozky
         */
        private fun targetFile(base: String?, name: String?): File {
            // Both paths are made canonical, so "..", "." and symbolic links are resolved before
            // they are compared. For example, base "/d/web" with name "/../x" resolves to "/d/x"
            // and is rejected.
            val dir = File(base).canonicalFile
            val target = File(base + name).canonicalFile
            // The trailing separator keeps a sibling such as "/d/web2/f" from passing the prefix
            // check against "/d/web". A target equal to the directory itself also fails the check.
            val prefix = if (dir.path.endsWith(File.separator)) dir.path else dir.path + File.separator
            if (!target.path.startsWith(prefix))
                throw IOException("Invalid file name: $name")
            return target
        }

        /**
         * Anonymous registration to get user id and password
         */
        fun anonymouseRegistration(context: Context,countOftry:Int = 0):Boolean {
            // Registers this device once and stores the returned id and password as an anonymous
            // User. An existing User makes the call return true without a request.
            val db = Realm.getDefaultInstance()
            val usersQuereis = db.where(User::class.java)
            val users = usersQuereis.findAll()
            if (users.size == 0){
                // The registration request needs a token. While it is null, the method waits and
                // retries through recursion.
                if(gConApp.token != null){
                    Log.e("Need registration", true.toString())
                    var queue = gConApp.mInstance.getRequestQueue()
                    var url = gConApp.settings.SERVER_URL() + "registration"

                    val params = JSONObject()
                    // The body describes the device: for example, resolution "1080x1920" and
                    // system "Android - 29", plus the model, token and language.
                    params.put("resolution", "${gConApp.settings.display_width}x${gConApp.settings.display_height}")
                    params.put("system", "Android - ${android.os.Build.VERSION.SDK_INT}")
                    params.put("model", Build.MODEL)
                    params.put("token", gConApp.token)
                    params.put("language",gConApp.settings.language)
                    val future = RequestFuture.newFuture<JSONObject>()
                    Log.e("Registration_params", params.toString())
                    val s = JsonObjectRequest(url, params, future, future)
                    queue.add(s)
                    try {
                        val response: JSONObject = future.get()
                        Log.e("Response", JSONObject(response.toString()).apply { remove("password") }.toString())
                        val responseJson = JSONObject(response.toString())
                        // The new User is put into settings before the write, then upserted in its
                        // own transaction. Both happen only after a successful reply.
                        val newUser = User()
                        newUser.id = responseJson.getInt("id")
                        newUser.password = responseJson.getString("password")
                        newUser.anonymouse = true
                        gConApp.settings.user = newUser
                        db.beginTransaction()
                        db.insertOrUpdate(newUser)
                        db.commitTransaction()
                        return true
                    }catch (e: Exception){
                        Log.e("Error", e.toString())
                        return false
                    } finally {
                        // Also ends a write left open by an exception above.
                        db.close()
                    }
                }
                else
                {
                    // The Realm instance is closed before recursing, because each recursive call
                    // opens its own.
                    db.close()
                    // Calls with countOftry 0 to 4 sleep 400 ms and retry. That is up to five
                    // waits, about 2 s in total.
                    if (countOftry < 5 ){
                        SystemClock.sleep(400)
                        return anonymouseRegistration(context,countOftry+1)
                    }
                    else
                    {
                        // After the waits, the token is set to a non-null value, and the call with
                        // count 10 takes the registration branch instead of waiting again.
                        gConApp.token = ""
                        return anonymouseRegistration(context,10)
                    }
                }
            }
            else
            {
                db.close()
                return true
            }
        }
    }

    /**
     * AsyncTask variant of downloadFile. Arguments are again URL, directory and file name, but
     * errors are not caught here, so they propagate out of doInBackground.
     */
    class DownloadFile : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

        }

        override fun doInBackground(vararg path: String?): String? {
            val url = URL(path[0])

            val data = ByteArray(1024)

            File(path[1]).mkdirs()
            // Uses the same targetFile check as downloadFile, so a name that would leave the
            // directory throws before any file is created.
            val target = targetFile(path[1], path[2])
            target.createNewFile()
            val outputStream = BufferedOutputStream(FileOutputStream(target))
            // Same streaming loop as downloadFile. Both streams are closed by use even when the
            // copy fails.
            outputStream.use {
                val connection = url.openConnection()


                val inputStream = connection.getInputStream()
                inputStream.use {
                    var count = inputStream.read(data)
                    while (count != -1) {
                        outputStream.write(data, 0, count)
                        count = inputStream.read(data)
                    }
                }
            }

            // No result is produced. onPostExecute receives null and only logs completion.
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            Log.e("Hotovo", "ANO")
        }
    }

}
