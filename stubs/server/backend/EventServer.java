// Stands in for the app's backend, which is not available here. A small in-memory HTTP server for tests that
// answers the app's calls (<url>/api/<database>/<endpoint>, any database name): it serves the event from
// data/event.json and keeps what the app sends (accounts, settings, personal programme, ratings, live questions,
// discussions, survey answers, support and networking messages, read news) to use in later replies.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventServer {
    /** Folder with event.json and placeholder.png; relative to the working directory unless set. */
    static final String DATA_DIR = System.getProperty("eventserver.data", "stubs/server/data");
    static final String[] SECTIONS = {"participant", "prog_day", "prog_hall", "prog_tag", "prog_session",
            "prog_presentation", "poster_topic", "poster", "designer_html"};
    static final String[] PERSONAL = {"id_poster", "id_presentation", "id_session", "id_topic"};

    /** One account: anonymous (id from 1001) or identified (id = participant id, password = login hash). */
    static class User {
        int id;
        String password = secret();
        String token = "", device = "";
        int language = 1, reminder = 0, supportSeen = 0;
        Boolean networking;                                     // null = participant's default from event.json
        final Set<String> personal = new LinkedHashSet<>();     // "id_presentation:4"
        final Map<String, Integer> ratings = new HashMap<>();   // "poster:2" -> 4
        final Map<String, JSONArray> answers = new HashMap<>(); // survey question id -> answers sent
        final Set<String> completed = new HashSet<>();          // survey ids
        final Set<Integer> readNews = new HashSet<>();
        final List<JSONObject> support = new ArrayList<>();     // this user's chat with the organisers
    }

    static class Refused extends Exception {
        final int code;
        Refused(int code) { this.code = code; }
    }

    private final HttpServer http;
    private final JSONObject event;
    private final Map<Integer, User> users = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();              // networking messages
    private final Map<String, JSONArray> questions = new HashMap<>();         // presentation id -> live questions
    private final Map<Integer, JSONObject> discussions = new LinkedHashMap<>(); // discussion id -> opening post
    private final Map<Integer, JSONArray> replies = new HashMap<>();
    private final Set<String> closedQuestions = new HashSet<>();              // presentation ids
    private final List<String> crashes = new ArrayList<>();
    private final String htmlStamp = String.valueOf(System.currentTimeMillis() / 1000);
    private int nextUserId = 1001, nextId = 100, version = 1;              // event.json ids stay below 100

    private EventServer() throws Exception {
        event = new JSONObject(Files.readString(Path.of(DATA_DIR, "event.json")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static EventServer start() {
        try {
            return new EventServer();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start().url());
    }

    /** Test hook: drops item `id` from an event.json list ("prog_presentation", "participant", "news", "survey"...). */
    public synchronized void remove(String section, int id) {
        JSONArray list = event.optJSONArray(section);
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.optJSONObject(i).optInt("id") == id) list.remove(i);
        version++;
    }

    /** Test hook: publishes a news item (type "info", "alert" or "warning"), unread for everybody. */
    public synchronized void addNews(String text, String type) {
        event.optJSONArray("news").put(obj("id", nextId++, "start_time", now("dd.MM. HH:mm"), "text", text, "type", type));
    }

    /** Test hook: an organiser's reply in the support chat of user `userId`. */
    public synchronized void supportReply(int userId, String text) {
        users.get(userId).support.add(supportMessage(text, null));
    }

    /** Test hook: the crash reports received, each as "<user_id>: <error>". */
    public synchronized List<String> crashes() {
        return new ArrayList<>(crashes);
    }

    /** Test hook (also the networking/message endpoint): participant `from` writes `text` to participant `to`. */
    public synchronized void networkingMessage(int from, int to, String text) {
        messages.add(obj("id", nextId++, "id_sender", from, "to", to, "text", text, "time", now("HH:mm"), "read", false));
    }

    /** Test hook: the organisers close the live questions of presentation `id`; it is no longer playing. */
    public synchronized void closeQuestions(int id) {
        closedQuestions.add(String.valueOf(id));
    }

    /** Test hook: the organisers delete discussion thread `id` with its replies. */
    public synchronized void removeDiscussion(int id) {
        discussions.remove(id);
        replies.remove(id);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try (ex) {
            // getPath() decodes "%20", so trim() also covers a path that ends in a space
            String[] parts = ex.getRequestURI().getPath().split("/", 4);     // "", "api", <database>, <endpoint>
            String ep = parts.length == 4 && parts[1].equals("api") ? parts[3].trim() : "";
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                synchronized (this) {
                    if (ex.getRequestMethod().equals("GET")) {
                        out = get(ep);
                        type = ep.startsWith("previews/") ? "text/html; charset=utf-8" : "image/png";
                    } else {
                        out = post(ep, new JSONObject(body.isBlank() ? "{}" : body)).toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (Refused r) {
                code = r.code;
                out = obj("access", false, "message", "Access denied, please sign in again.").toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                System.err.println("EventServer: " + ep + ": " + e);
                code = 500;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            System.err.println("EventServer: " + e);
        }
    }

    private byte[] get(String ep) throws Exception {
        String[] p = ep.split("/");
        if (p.length == 2 && p[0].equals("previews") && event.getJSONObject("html").has(p[1]))
            return event.getJSONObject("html").getString(p[1]).getBytes(StandardCharsets.UTF_8);
        if (p.length == 3 && p[0].equals("participant") && p[2].equals("photo") && find("participant", Integer.parseInt(p[1])) != null)
            return Files.readAllBytes(Path.of(DATA_DIR, "placeholder.png"));
        if (p.length == 4 && ep.startsWith("survey/question/") && p[3].equals("image")) {
            JSONObject q = question(p[2]);
            if (q != null && q.getBoolean("image")) return Files.readAllBytes(Path.of(DATA_DIR, "placeholder.png"));
        }
        throw new Refused(404);
    }

    private JSONObject post(String ep, JSONObject b) throws Exception {
        switch (ep) {
            case "registration": {
                User u = newUser(nextUserId++);
                u.language = b.optInt("language", 1);
                u.token = b.optString("token");
                u.device = b.optString("model") + ", " + b.optString("system") + ", " + b.optString("resolution");
                return obj("id", u.id, "password", u.password);
            }
            case "data": {
                User u = auth(b, 200);
                u.token = b.optString("token", u.token);
                JSONObject data = new JSONObject();
                for (String s : SECTIONS) data.put(s, new JSONArray(event.getJSONArray(s).toString()));
                JSONArray people = data.getJSONArray("participant");
                for (int i = 0; i < people.length(); i++) {
                    JSONObject p = people.getJSONObject(i);
                    p.remove("email");
                    p.remove("pin");
                    p.put("networking", networkingOf(p.getInt("id")));
                }
                return obj("access", true, "timestamp", String.valueOf(version), "data", data);
            }
            case "previews": {
                auth(b, 200);
                JSONArray files = new JSONArray();
                if (!htmlStamp.equals(b.optString("timestamp")))
                    for (Iterator<String> it = event.getJSONObject("html").keys(); it.hasNext(); ) files.put(it.next());
                return obj("html_files", files, "timestamp", htmlStamp);
            }
            case "login": return login(b);
            case "unregistration": {
                User u = auth(b, 403);
                if (find("participant", u.id) == null) users.remove(u.id);
                else u.password = secret();                                   // signed out: the hash stops working
                return obj("access", true);
            }
            case "crash":
                crashes.add(b.optInt("user_id") + ": " + b.optString("error"));
                System.err.println("EventServer crash report from " + crashes.get(crashes.size() - 1));
                return new JSONObject();
            case "counters": {
                User u = auth(b, 200);
                JSONObject r = obj("access", true);
                if (b.has("news")) r.put("news", unreadNews(u));
                if (b.has("support")) r.put("support", u.support.stream().filter(m -> m.isNull("id_sender") && m.optInt("id") > u.supportSeen).count());
                if (b.has("networking")) r.put("networking", messages.stream().filter(m -> m.optInt("to") == u.id && !m.optBoolean("read")).count());
                return r;
            }
            case "news": {
                User u = auth(b, 200);
                JSONArray news = event.getJSONArray("news"), list = new JSONArray();
                for (int i = news.length() - 1; i >= 0; i--) {                    // newest first; reading marks them read
                    JSONObject n = news.getJSONObject(i);
                    list.put(obj("start_time", n.getString("start_time"), "text", n.getString("text"),
                            "type", n.getString("type"), "read", !u.readNews.add(n.getInt("id"))));
                }
                return obj("access", true, "news", list);
            }
            case "personal": return personal(auth(b, 200), b);
            case "participant/settings": {
                User u = auth(b, 403);
                if (!b.has("language"))
                    return obj("personal_notification", u.reminder, "networking", networkingOf(u.id));
                u.language = b.getInt("language");
                u.networking = b.getBoolean("networking");
                u.reminder = b.getInt("personal_notification");
                return obj("access", true);
            }
            case "participant": {
                auth(b, 403);
                JSONObject p = find("participant", b.getInt("participant_id"));
                if (p == null) throw new Refused(404);
                JSONObject r = new JSONObject();
                for (String k : new String[]{"firstname", "surname", "titles_before", "titles_after", "company",
                        "country", "description", "instagram", "linkedin"}) r.put(k, p.getString(k));
                return r;
            }
            case "presentation/rating":
            case "poster/rating": {
                String kind = ep.startsWith("poster") ? "poster" : "presentation";
                User u = auth(b, b.has("rating") ? 403 : 200);
                String key = kind + ":" + b.getInt(kind + "_id");
                if (b.has("rating")) u.ratings.put(key, b.getInt("rating"));
                return obj("access", true, "rating", u.ratings.get(key));
            }
            case "presentation/questions": {
                auth(b, 200);
                String pid = b.getString("presentation_id");
                return obj("access", true, "playing", playing(pid), "questions", questions.getOrDefault(pid, new JSONArray()));
            }
            case "presentation/questions/new": {
                User u = auth(b, 403);
                String pid = b.getString("presentation_id");
                if (!playing(pid)) throw new Refused(403);
                questions.computeIfAbsent(pid, k -> new JSONArray())
                        .put(obj("time", now("HH:mm"), "text", b.getString("text"), "participant", nameOf(u.id)));
                return obj("access", true);
            }
            case "presentation/discussions": {
                auth(b, 200);
                if (b.has("discussion_id"))
                    return obj("access", true, "discussions", replies.getOrDefault(b.getInt("discussion_id"), new JSONArray()));
                JSONArray list = new JSONArray();
                for (JSONObject d : discussions.values())
                    if (d.getString("presentation").equals(b.getString("presentation_id"))) list.put(d);
                return obj("access", true, "discussions", list);
            }
            case "presentation/discussions/new": {
                User u = auth(b, 403);
                JSONObject post = obj("time", now("HH:mm"), "text", b.getString("text"), "participant", nameOf(u.id));
                if (b.has("discussion_id")) {
                    JSONArray thread = replies.get(b.getInt("discussion_id"));
                    if (thread == null) throw new Refused(404);
                    thread.put(post);
                    discussions.get(b.getInt("discussion_id")).put("replies", thread.length());
                } else {
                    int id = nextId++;
                    discussions.put(id, post.put("id", id).put("replies", 0).put("presentation", b.getString("presentation_id")));
                    replies.put(id, new JSONArray());
                }
                return obj("access", true);
            }
            case "survey": {
                User u = auth(b, 200);
                JSONArray surveys = event.getJSONArray("survey"), list = new JSONArray();
                for (int i = 0; i < surveys.length(); i++) {
                    JSONObject s = surveys.getJSONObject(i);
                    list.put(obj("id", s.getString("id"), "name", s.getString("name"), "anonymous", s.getBoolean("anonymous"),
                            "is_game", s.getBoolean("is_game"), "time_to", s.getString("time_to"),
                            "access", !u.completed.contains(s.getString("id")), "questions_count", s.getJSONArray("questions").length()));
                }
                return obj("access", true, "surveys", list);
            }
            case "support/messages": {
                User u = auth(b, 200);
                JSONArray list = new JSONArray();
                for (JSONObject m : u.support)
                    if (m.getInt("id") > b.optInt("last_id", 0)) list.put(m);
                for (JSONObject m : u.support) u.supportSeen = Math.max(u.supportSeen, m.getInt("id"));
                return obj("access", true, "messages", list);
            }
            case "support/message": {
                User u = auth(b, 403);
                u.support.add(supportMessage(b.getString("message"), u.id));
                return obj("access", true);
            }
            case "networking/conversations": return conversations(auth(b, 200));
            case "networking/participants": {
                User u = auth(b, 200);
                boolean only = b.optBoolean("only_networking");
                if (only && !networkingOf(u.id))
                    return obj("access", true, "networking_on", false, "message", "Turn networking on in Settings to contact other participants.");
                JSONArray people = event.getJSONArray("participant"), list = new JSONArray();
                for (int i = 0; i < people.length(); i++) {
                    JSONObject p = people.getJSONObject(i);
                    if (!only || networkingOf(p.getInt("id")))
                        list.put(obj("id", p.getInt("id"), "firstname", p.getString("firstname"), "surname", p.getString("surname"),
                                "name_search", p.getString("name_search"), "company", p.getString("company"),
                                "country", p.getString("country"), "participation", p.getString("participation")));
                }
                return obj("access", true, "networking_on", true, "participants", list);
            }
            case "networking/messages": {
                User u = auth(b, 200);
                int other = b.getInt("receiver_id");
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    int from = m.getInt("id_sender"), to = m.getInt("to");
                    if ((from == u.id && to == other || from == other && to == u.id) && m.getInt("id") > b.optInt("id", 0)) {
                        list.put(m);
                        if (to == u.id) m.put("read", true);
                    }
                }
                JSONObject r = obj("access", true, "messages", list);
                if (!b.has("id")) r.put("networking", networkingOf(u.id)).put("participant", person(other));
                return r;
            }
            case "networking/message": {
                networkingMessage(auth(b, 403).id, b.getInt("receiver_id"), b.getString("text"));
                return obj("access", true);
            }
            default:
                if (ep.matches("survey/\\d+")) return survey(auth(b, 200), ep.substring(7), b);
                throw new Refused(404);
        }
    }

    // ---- endpoints with more steps ----

    private JSONObject login(JSONObject b) throws Exception {
        JSONObject p = null;
        JSONArray people = event.getJSONArray("participant");
        for (int i = 0; i < people.length(); i++)
            if (people.getJSONObject(i).getString("email").equalsIgnoreCase(b.optString("email").trim())) p = people.getJSONObject(i);
        if (!b.has("password")) {                                              // step 1: e-mail only
            if (p != null) System.err.println("EventServer: PIN for " + p.getString("email") + " is " + p.getString("pin"));
            return obj("found", p != null);
        }
        if (p == null || !p.getString("pin").equals(b.getString("password").trim())) return obj("found", false);
        int id = p.getInt("id");
        User u = users.get(id);
        if (u == null) {                                                       // first login: take over the anonymous account's data
            User anon = users.get(b.optInt("anonymous_id", -1));
            if (anon != null && find("participant", anon.id) == null) {
                users.remove(anon.id);
                u = anon;
                u.id = id;
                u.password = secret();
                users.put(id, u);
            } else u = newUser(id);
        }
        return obj("found", true, "hash", u.password, "id", id);
    }

    private JSONObject personal(User u, JSONObject b) throws Exception {
        String key = b.optString("attribute") + ":" + b.optInt("attribute_value");
        if (b.optString("action").equals("add")) u.personal.add(key);
        if (b.optString("action").equals("remove")) u.personal.remove(key);
        List<String> keys = new ArrayList<>(u.personal);
        keys.sort((x, y) -> startOf(x).compareTo(startOf(y)));
        JSONArray list = new JSONArray();
        for (String k : keys) {
            JSONObject e = new JSONObject();
            for (String a : PERSONAL) e.put(a, JSONObject.NULL);
            list.put(e.put(k.split(":")[0], Integer.parseInt(k.split(":")[1])));
        }
        return obj("access", true, "personal", list);
    }

    /** "yyyy-MM-dd HH:mm" start of a personal item, for sorting; items without a day go last. */
    private String startOf(String key) {
        String[] k = key.split(":");
        JSONObject o = find(k[0].equals("id_presentation") ? "prog_presentation" : k[0].equals("id_session") ? "prog_session"
                : k[0].equals("id_poster") ? "poster" : "poster_topic", Integer.parseInt(k[1]));
        String time = o == null ? "" : o.optString("start_time", o.optString("time_from"));
        if (o != null && o.has("id_session")) o = find("prog_session", o.optInt("id_session"));
        if (o != null && o.has("id_topic")) {
            o = find("poster_topic", o.optInt("id_topic"));
            time = o == null ? "" : o.optString("time_from");
        }
        JSONObject day = o == null ? null : find("prog_day", o.optInt("id_day"));
        return (day == null ? "9999" : day.optString("date")) + " " + time;
    }

    private JSONObject survey(User u, String sid, JSONObject b) throws Exception {
        JSONObject s = find("survey", Integer.parseInt(sid));
        if (s == null) throw new Refused(200);
        JSONArray qs = s.getJSONArray("questions");
        int i = 0;
        if (b.has("question_id")) {
            while (i < qs.length() - 1 && !qs.getJSONObject(i).getString("id").equals(b.getString("question_id"))) i++;
            if (b.has("answers")) {                                            // answer, then the next question
                u.answers.put(b.getString("question_id"), b.getJSONArray("answers"));
                if (i == qs.length() - 1) u.completed.add(sid);
                i = Math.min(i + 1, qs.length() - 1);
            } else i = Math.max(i - 1, 0);                                     // back
        } else {                                                               // start: first unanswered question
            while (i < qs.length() - 1 && u.answers.containsKey(qs.getJSONObject(i).getString("id"))) i++;
        }
        JSONObject q = qs.getJSONObject(i);
        JSONArray given = u.answers.get(q.getString("id")), options = new JSONArray(), all = q.getJSONArray("options");
        for (int j = 0; j < all.length(); j++) {
            String id = all.getJSONObject(j).getString("id");
            boolean checked = false;
            for (int g = 0; given != null && g < given.length(); g++) checked |= given.getString(g).equals(id);
            options.put(obj("id", id, "text", all.getJSONObject(j).getString("text"), "checked", checked));
        }
        String answer = q.getString("type").equals("text") && given != null && given.length() > 0 ? given.getString(0) : null;
        JSONObject question = obj("id", q.getString("id"), "question", q.getString("question"), "info", q.getString("info"),
                "type", q.getString("type"), "required", q.getBoolean("required"), "image", q.getBoolean("image"),
                "maximum", q.getInt("maximum"), "order", i + 1, "answer", answer);
        if (q.getString("type").equals("options")) question.put("options", options);         // text questions have none
        return obj("access", true, "has_next", i < qs.length() - 1, "question", question);
    }

    private JSONObject conversations(User u) throws Exception {
        if (!networkingOf(u.id))
            return obj("access", false, "message", "Turn networking on in Settings to see your conversations.");
        Map<Integer, JSONObject> byPartner = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {                       // newest conversation first
            JSONObject m = messages.get(i);
            int from = m.getInt("id_sender"), to = m.getInt("to");
            if (from != u.id && to != u.id) continue;
            int other = from == u.id ? to : from;
            JSONObject c = byPartner.get(other);
            if (c == null) byPartner.put(other, c = obj("id", other, "name", nameOf(other), "last_message", m.getString("text"), "unread", 0));
            if (to == u.id && !m.getBoolean("read")) c.put("unread", c.getInt("unread") + 1);
        }
        return obj("access", true, "conversations", new JSONArray(byPartner.values()));
    }

    // ---- helpers ----

    private User newUser(int id) {
        User u = new User();
        u.id = id;
        JSONArray welcome = event.optJSONArray("support");
        for (int i = 0; i < welcome.length(); i++) u.support.add(supportMessage(welcome.optJSONObject(i).optString("text"), null));
        users.put(id, u);
        return u;
    }

    /** A support chat message; sender null = organisers. */
    private JSONObject supportMessage(String text, Integer sender) {
        JSONObject p = sender == null ? null : find("participant", sender);
        return obj("id", nextId++, "text", text, "time", now("HH:mm"), "id_sender", sender,
                "sender_timestamp", p == null ? null : p.opt("photo_timestamp"));
    }

    private User auth(JSONObject b, int refusedCode) throws Refused {
        User u = users.get(b.optInt("user_id", -1));
        if (u == null || !u.password.equals(b.optString("user_password"))) throw new Refused(refusedCode);
        return u;
    }

    /** A user's networking opt-in: their setting, else the participant's flag in event.json. */
    private boolean networkingOf(int id) {
        User u = users.get(id);
        if (u != null && u.networking != null) return u.networking;
        JSONObject p = find("participant", id);
        return p != null && p.optBoolean("networking");
    }

    private JSONObject person(int id) throws Exception {
        JSONObject p = find("participant", id);
        if (p == null) p = obj("firstname", "Guest", "surname", String.valueOf(id), "company", "", "country", "", "participation", "passive");
        return obj("id", id, "firstname", p.getString("firstname"), "surname", p.getString("surname"), "company", p.getString("company"),
                "country", p.getString("country"), "participation", p.getString("participation"), "networking", networkingOf(id));
    }

    private String nameOf(int id) {
        JSONObject p = find("participant", id);
        return p == null ? "Guest " + id : p.optString("firstname") + " " + p.optString("surname");
    }

    private boolean playing(String presentationId) {
        JSONObject p = find("prog_presentation", Integer.parseInt(presentationId));
        return p != null && p.optBoolean("has_questions") && !closedQuestions.contains(presentationId);
    }

    private int unreadNews(User u) {
        JSONArray news = event.optJSONArray("news");
        int n = 0;
        for (int i = 0; i < news.length(); i++) if (!u.readNews.contains(news.optJSONObject(i).optInt("id"))) n++;
        return n;
    }

    private JSONObject question(String id) {
        JSONArray surveys = event.optJSONArray("survey");
        for (int i = 0; i < surveys.length(); i++) {
            JSONArray qs = surveys.optJSONObject(i).optJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) if (qs.optJSONObject(j).optString("id").equals(id)) return qs.optJSONObject(j);
        }
        return null;
    }

    private JSONObject find(String section, int id) {
        JSONArray list = event.optJSONArray(section);
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optInt("id") == id) return list.optJSONObject(i);
        return null;
    }

    private static String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** {k1: v1, k2: v2, ...}; a null value is sent as JSON null. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
