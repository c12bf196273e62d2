// Backend stand-in (test-side): routes one request of the stand-in server to its endpoint and computes the reply
// from the request and StandInState.
package net.caldetra.mea.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caldetra.mea.stub.BackendStandIn.Req;
import net.caldetra.mea.stub.BackendStandIn.Res;
import net.caldetra.mea.stub.StandInState.Account;
import net.caldetra.mea.stub.StandInState.UserData;

import static net.caldetra.mea.stub.BackendStandIn.array;
import static net.caldetra.mea.stub.BackendStandIn.error;
import static net.caldetra.mea.stub.BackendStandIn.json;
import static net.caldetra.mea.stub.BackendStandIn.object;

class Dispatcher {

    /** Ends a handler with a reply. */
    static class Stop extends RuntimeException {
        final Res res;

        Stop(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    private static final List<String> WEAK = Arrays.asList("password", "12345678", "123456789", "qwertzuiop", "qwertyuiop",
            "letmein123", "iloveyou", "passwort", "sommer2024", "welcome1");

    private final StandInState s;
    private final Req r;

    Dispatcher(StandInState state, Req req) {
        s = state;
        r = req;
    }

    Res dispatch() {
        try {
            return route();
        } catch (Stop stop) {
            return stop.res;
        }
    }

    private Res route() {
        String head = r.seg(0) == null ? "" : r.seg(0);
        String m = r.method;
        switch (head) {
            case "me":
                String sub = r.seg(1) == null ? "" : r.seg(1);
                if (sub.equals("login") && m.equals("POST")) return login();
                if (sub.equals("register") && m.equals("POST")) return register();
                if (sub.equals("profile")) return m.equals("GET") ? getProfile() : postProfile();
                if (sub.equals("messages")) return messages();
                if (sub.equals("syncchat") && m.equals("POST")) return syncChat();
                break;
            case "password":
                if (m.equals("POST")) return forgotPassword();
                if (m.equals("PUT")) return setPassword();
                break;
            case "email":
            case "validate-token":
                return validateToken();
            case "convention":
                return conventions();
            case "configuration":
                return configuration();
            case "offline":
                return offline();
            case "native-persons":
                return persons();
            case "version":
                return version();
            case "user-data":
                return userData();
            case "quiz":
                return quiz();
            case "votings":
                return m.equals("GET") ? survey() : vote();
            case "ranking":
                return ranking();
            case "location-visit":
                return visits();
            case "personscan":
                return personScan();
            case "beacon-tracking":
                return beaconTracking();
            case "lead":
                return lead();
            case "wall-of-ideas":
                return wall();
            case "push":
                return push();
            case "notifications":
                return notifications();
            case "question":
                return question();
            case "rating":
                return rating();
            case "weather":
                return weather();
            case "documents":
                return document();
            case "images":
                return image();
            case "piwik.php":
            case "piwik":
                return analytics();
            default:
                break;
        }
        return error(404, "no endpoint " + r.method + " /" + String.join("/", r.seg));
    }

    // ------------------------------------------------------------------ identity

    /** The account of a session id segment; 401 for a missing or unknown one, 423 for an expired password. */
    private Account session(String sid, boolean allowExpired) {
        String personId = sid == null ? null : s.sessions.get(sid);
        if (personId == null) throw new Stop(error(401, "unknown session"));
        Account acc = s.accountsById.get(personId);
        if (acc.passwordExpired && !allowExpired) throw new Stop(error(423, "password expired"));
        return acc;
    }

    /** A session id or a device id: the person id for a session, "guest:<id>" for a device; 401 for an unknown session. */
    private String who(String id) {
        if (id == null || id.isEmpty()) throw new Stop(error(401, "no identity"));
        if (s.sessions.containsKey(id)) return session(id, false).personId;
        if (StandInState.isSessionId(id)) throw new Stop(error(401, "unknown session"));
        return "guest:" + id;
    }

    /** The convention of a path segment; 403 for an unknown one (the app then drops it). */
    private JsonNode conv(String id) {
        JsonNode c = s.convention(id);
        if (c == null) throw new Stop(error(403, "convention not available: " + id));
        return c;
    }

    /** The JSON body; 400 without one. */
    private JsonNode body() {
        if (r.json == null) throw new Stop(error(400, "JSON body expected"));
        return r.json;
    }

    private String need(String key) {
        String v = r.param(key);
        if (v == null) throw new Stop(error(400, "missing " + key));
        return v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------ account

    private Res login() {
        String email = r.param("username");
        String password = r.param("password");
        Account acc = email == null ? null : s.accountsByEmail.get(email.trim().toLowerCase());
        if (acc == null || !acc.password.equals(password)) {
            // 403, not 401: a 401 would start the client's session recovery, which logs in again.
            return error(403, "wrong credentials");
        }
        ObjectNode o = object();
        o.put("status", "success");
        o.put("identifier", s.newSession(acc));
        o.put("password_expired", acc.passwordExpired);
        o.set("profile", profile(acc, null));
        return json(200, o);
    }

    /** The Profile object: the nested per-convention "profile" first (clients cut the first "profile" text). */
    private ObjectNode profile(Account acc, String conv) {
        ObjectNode o = object();
        JsonNode nested = conv == null ? null : acc.conventionProfiles.get(conv);
        if (nested == null) {
            ObjectNode def = object();
            def.put("person_chat", "no");
            def.put("person_email_flag", "no");
            def.set("has_tags", array());
            def.set("search_tags", array());
            def.set("blocks", array());
            def.putNull("exhibitor_id");
            nested = def;
        }
        o.set("profile", nested);
        o.setAll(acc.profile);
        if (acc.pendingEmail != null) {
            // the profile names the address that waits for its token (the client tells the user about the mail)
            o.put("person_email", acc.pendingEmail);
        }
        if (conv != null) {
            o.put("person_rank", s.rank(conv, acc.personId));
            o.put("person_score", s.score(conv, acc.personId));
        }
        return o;
    }

    private Res register() {
        String email = need("person_email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "invalid email");
        if (s.accountsByEmail.containsKey(email.toLowerCase())) return error(409, "email exists");
        s.newToken(email, "register");
        ObjectNode o = object();
        o.put("status", "success");
        o.put("message", "token sent");
        return json(200, o);
    }

    private Res forgotPassword() {
        String email = need("email").trim();
        Account acc = s.accountsByEmail.get(email.toLowerCase());
        if (acc == null) return error(404, "unknown email");
        s.newToken(acc.email, "password");
        ObjectNode o = object();
        o.put("status", "success");
        o.put("message", "token sent");
        return json(200, o);
    }

    /** Sets a password with a token from registration or a reset; a registration creates the account here. */
    private Res setPassword() {
        String[] t = s.tokens.get(need("token"));
        if (t == null || t[1].equals("email")) return error(404, "unknown token");
        String password = need("password");
        if (!password.equals(r.param("password_confirm"))) return error(400, "passwords differ");
        Account acc = s.accountsByEmail.get(t[0].toLowerCase());
        Res bad = checkPassword(acc, password);
        if (bad != null) return bad;
        if (acc == null) {
            acc = newAccount(t[0]);
        }
        acc.password = password;
        acc.passwordExpired = false;
        acc.usedPasswords.add(password);
        s.tokens.remove(need("token"));
        ObjectNode o = object();
        o.put("status", "success");
        return json(200, o);
    }

    private Res checkPassword(Account acc, String password) {
        if (acc != null && acc.usedPasswords.contains(password)) return error(424, "password already used");
        if (password.length() < 8 || WEAK.contains(password.toLowerCase())) return error(424, "not dictionary attack safe");
        return null;
    }

    private Account newAccount(String email) {
        Account acc = new Account();
        acc.email = email;
        acc.personId = "p-" + (s.nextId++);
        acc.profile = object();
        acc.profile.put("person_id", acc.personId);
        acc.profile.put("person_email", email);
        acc.profile.put("person_firstname", "");
        acc.profile.put("person_lastname", "");
        acc.profile.put("person_rank", 0);
        acc.profile.put("person_score", 0);
        acc.profile.put("primary_group", 1);
        acc.profile.set("groups", array().add("1"));
        acc.profile.put("person_unix_ts", now());
        acc.profile.putNull("setup_complete_unix_ts");
        acc.conventionProfiles = object();
        for (JsonNode c : s.seed.path("conventions")) acc.conventions.add(c.path("convention_id").asText());
        s.accountsByEmail.put(email.toLowerCase(), acc);
        s.accountsById.put(acc.personId, acc);
        return acc;
    }

    /** POST /email {"token","type"}: confirms a token and answers with its address. */
    private Res validateToken() {
        String token = r.param("token");
        if (token == null) return error(400, "missing token");
        String[] t = s.tokens.get(token);
        String type = r.param("type");
        if (t == null || (type != null && !type.equals("email") && !type.equals(t[1]))) return error(404, "unknown token");
        ObjectNode o = object();
        o.put("status", "success");
        o.put("person_email", t[0]);
        o.put("type", t[1]);
        return json(200, o);
    }

    /** GET /me/profile/{sid}[/{conv}]: the bare Profile object. */
    private Res getProfile() {
        Account acc = session(r.seg(2), true);
        String conv = r.seg(3);
        if (conv != null) conv(conv);
        return json(200, profile(acc, conv));
    }

    /** POST /me/profile/{sid}[/{conv}]: profile, password, e-mail (a new one with the token mailed to it), per-convention settings, or person_score. */
    private Res postProfile() {
        Account acc = session(r.seg(2), true);
        String conv = r.seg(3);
        if (conv != null) conv(conv);
        String password = r.param("password");
        if (password != null) {
            if (!password.equals(r.param("password_confirm"))) return error(400, "passwords differ");
            Res bad = checkPassword(acc, password);
            if (bad != null) return bad;
            acc.password = password;
            acc.passwordExpired = false;
            acc.usedPasswords.add(password);
        } else if (acc.passwordExpired) {
            return error(423, "password expired");
        }
        String email = r.param("person_email");
        if (email != null && !email.equalsIgnoreCase(acc.email)) {
            Account other = s.accountsByEmail.get(email.toLowerCase());
            if (other != null) return error(409, "email exists");
            String token = r.param("token");
            if (token == null) {
                // the account keeps its address until the token mailed to the new one comes back with it
                s.newToken(email, "email");
                acc.pendingEmail = email;
            } else {
                String[] t = s.tokens.get(token);
                if (t == null || !t[1].equals("email") || !t[0].equalsIgnoreCase(email)) return error(403, "token does not match");
                s.tokens.remove(token);
                acc.pendingEmail = null;
                s.accountsByEmail.remove(acc.email.toLowerCase());
                acc.email = email;
                s.accountsByEmail.put(email.toLowerCase(), acc);
            }
        }
        boolean changed = false;
        for (String key : new String[]{"person_lastname", "person_firstname", "person_company", "person_position",
                "person_email", "person_city", "person_title", "person_desc"}) {
            String v = key.equals("person_email") && acc.pendingEmail != null ? null : r.param(key);
            if (v != null) {
                acc.profile.put(key, v);
                changed = true;
            }
        }
        String photo = r.param("person_photo");
        if (photo != null) {
            String url = storeImage(photo, "photo-" + acc.personId, "${base}");
            acc.profile.put("person_photo", url);
            acc.profile.put("person_thumbnail", url);
            changed = true;
        }
        if (conv != null) {
            ObjectNode nested = (ObjectNode) acc.conventionProfiles.get(conv);
            if (nested == null) {
                nested = (ObjectNode) profile(acc, null).get("profile");
                acc.conventionProfiles.set(conv, nested);
            }
            for (String key : new String[]{"person_email_flag", "person_chat"}) {
                if (r.param(key) != null) nested.put(key, r.param(key));
            }
            for (String key : new String[]{"has_tags", "search_tags"}) {
                if (r.param(key) != null) {
                    ArrayNode tags = array();
                    for (String tag : r.param(key).split(",")) if (!tag.trim().isEmpty()) tags.add(tag.trim());
                    nested.set(key, tags);
                }
            }
            // the convention setup (chat, e-mail flag, tags) is done once it is saved
            if (!nested.hasNonNull("setup_complete_unix_ts")) {
                nested.put("setup_complete_unix_ts", now());
            }
            String score = r.param("person_score");
            if (score != null && StandInState.isNumber(score)) {
                // The deprecated client-side score: the server keeps the higher of both.
                int claimed = Integer.parseInt(score);
                int current = s.score(conv, acc.personId);
                if (claimed > current) s.addScore(conv, acc.personId, claimed - current);
            }
        }
        if (changed) {
            acc.profile.put("person_unix_ts", now());
            if (acc.profile.path("setup_complete_unix_ts").isNull()) acc.profile.put("setup_complete_unix_ts", now());
            for (JsonNode c : s.seed.path("conventions")) {
                String id = c.path("convention_id").asText();
                Integer v = s.personsVersion.get(id);
                s.personsVersion.put(id, (v == null ? 0 : v) + 1);
            }
        }
        ObjectNode o = object();
        o.put("status", "success");
        o.put("identifier", r.seg(2));
        o.put("password_expired", acc.passwordExpired);
        o.put("gamification_notification", false);
        o.set("profile", profile(acc, conv));
        return json(200, o);
    }

    /** A base64 image becomes an upload served under /images; anything else is kept as given. */
    private String storeImage(String value, String name, String host) {
        try {
            String data = value.contains(",") && value.startsWith("data:") ? value.substring(value.indexOf(',') + 1) : value;
            byte[] bytes = Base64.getMimeDecoder().decode(data);
            if (bytes.length > 4 && ((bytes[0] & 0xff) == 0x89 || (bytes[0] & 0xff) == 0xff)) {
                String file = name + "-" + (s.nextId++) + ((bytes[0] & 0xff) == 0x89 ? ".png" : ".jpg");
                s.uploads.put(file, bytes);
                return host + "/conference/api/images/" + file;
            }
        } catch (IllegalArgumentException notBase64) {
            // kept as given
        }
        return value;
    }

    // ------------------------------------------------------------------ convention data

    private Res conventions() {
        if (r.seg(1) != null) session(r.seg(1), false);
        ArrayNode list = array();
        for (JsonNode c : s.seed.path("conventions")) list.add(c.path("list_entry"));
        return json(200, list);
    }

    /** /configuration[/{conv}][/{sid}]: the global or a convention's configuration. */
    private Res configuration() {
        String conv = null;
        for (int i = 1; r.seg(i) != null; i++) {
            if (StandInState.isNumber(r.seg(i))) conv = r.seg(i);
            else session(r.seg(i), true);
        }
        ObjectNode config = (ObjectNode) (conv == null ? s.seed.path("global_configuration") : conv(conv).path("configuration")).deepCopy();
        if (!config.has("localization")) config.set("localization", s.seed.path("localization"));
        return json(200, config);
    }

    /** /offline/{conv}[/{sid}]: the convention's data, with the votings of the server and the real document sizes. */
    private Res offline() {
        String conv = convAndSession(1);
        JsonNode c = conv(conv);
        ObjectNode o = (ObjectNode) c.path("offline").deepCopy();
        ArrayNode votings = o.putArray("votings");
        ArrayNode questions = o.putArray("voting_questions");
        ArrayNode options = o.putArray("voting_options");
        for (JsonNode v : c.path("server").path("votings")) {
            votings.add(v.path("voting"));
            questions.addAll((ArrayNode) v.path("voting_questions"));
            options.addAll((ArrayNode) v.path("voting_options"));
        }
        for (JsonNode d : o.path("documents")) {
            String file = d.path("document_file").asText();
            Res pdf = documentFile(file.substring(file.lastIndexOf('/') + 1));
            if (pdf != null) ((ObjectNode) d).put("document_size", pdf.body.length);
        }
        return json(200, o);
    }

    /** Reads {conv}[/{sid}] from segment i on: the convention, checking the session if one is given. */
    private String convAndSession(int i) {
        String conv = r.seg(i);
        if (conv == null || !StandInState.isNumber(conv)) throw new Stop(error(400, "no convention"));
        if (r.seg(i + 1) != null && !StandInState.isNumber(r.seg(i + 1))) session(r.seg(i + 1), true);
        return conv;
    }

    /** /native-persons/{conv}[/{sid}][/{unix_ts}]: members changed since unix_ts (all without it); e-mails only with a session. */
    private Res persons() {
        String conv = convAndSession(1);
        conv(conv);
        boolean withSession = r.seg(2) != null && !StandInState.isNumber(r.seg(2));
        String since = r.seg(withSession ? 3 : 2);
        long sinceTs = since != null && StandInState.isNumber(since) ? Long.parseLong(since) : -1;
        ObjectNode o = object();
        ArrayNode persons = o.putArray("persons");
        ArrayNode profiles = o.putArray("convention_profiles");
        long newest = 0;
        for (JsonNode p : s.members(conv)) {
            long ts = p.path("person_unix_ts").asLong(0);
            newest = Math.max(newest, ts);
            if (ts <= sinceTs) continue;
            String id = p.path("person_id").asText();
            ObjectNode row = persons.addObject();
            row.put("ID", id);
            row.put("title", p.path("person_title").asText(""));
            row.put("firstname", p.path("person_firstname").asText(""));
            row.put("lastname", p.path("person_lastname").asText(""));
            row.put("company", p.path("person_company").asText(""));
            row.put("companyPosition", p.path("person_position").asText(""));
            if (withSession) row.put("email", p.path("person_email").asText(""));
            else row.putNull("email");
            row.put("city", p.path("person_city").asText(""));
            row.put("desc", p.path("person_desc").asText(""));
            row.set("thumbnailPath", p.path("person_thumbnail"));
            row.set("fotoPath", p.path("person_photo"));
            JsonNode cp = s.conventionProfile(conv, id);
            ObjectNode prof = profiles.addObject();
            prof.put("person_id", id);
            prof.set("exhibitor_id", cp.path("exhibitor_id").isMissingNode() ? null : cp.path("exhibitor_id"));
            prof.put("checkin", cp.path("checkin").asText("0"));
            prof.put("rank", s.rank(conv, id));
            prof.put("score", s.score(conv, id));
            prof.put("chat", cp.path("person_chat").asText("no"));
            prof.put("emailFlag", cp.path("person_email_flag").asText("no"));
            prof.put("hasTags", String.join(",", StandInState.strings(cp.path("has_tags"))));
            prof.put("searchTags", String.join(",", StandInState.strings(cp.path("search_tags"))));
        }
        o.put("unix_ts", String.valueOf(Math.max(newest, sinceTs)));
        o.set("deleted", array());
        return json(200, o);
    }

    /** /version[/{conv}][/{sid}]. */
    private Res version() {
        String conv = null;
        String who = null;
        for (int i = 1; r.seg(i) != null; i++) {
            if (StandInState.isNumber(r.seg(i))) conv = r.seg(i);
            else who = session(r.seg(i), true).personId;
        }
        ObjectNode o = object();
        JsonNode versions = conv == null ? s.seed.path("global_versions") : conv(conv).path("versions");
        Integer bump = conv == null ? null : s.personsVersion.get(conv);
        o.put("version_persons", versions.path("persons").asInt(1) + (bump == null ? 0 : bump));
        o.put("version_offline", versions.path("offline").asInt(1));
        o.put("version_config", versions.path("config").asInt(1));
        o.set("app", s.seed.path("app"));
        Long chatTs = null;
        if (conv != null && who != null) {
            for (ObjectNode msg : s.chat) {
                if (msg.path("convention_id").asText().equals(conv) && (msg.path("to_id").asText().equals(who) || msg.path("from_id").asText().equals(who))) {
                    long ts = msg.path("unix_ts").asLong() / 1000;
                    if (chatTs == null || ts > chatTs) chatTs = ts;
                }
            }
        }
        if (chatTs == null) o.putNull("chat_unix_ts");
        else o.put("chat_unix_ts", chatTs);
        Long userTs = conv != null && who != null ? s.userData(conv, who).unixTs : null;
        if (userTs == null) o.putNull("user_data_unix_ts");
        else o.put("user_data_unix_ts", userTs);
        return json(200, o);
    }

    // ------------------------------------------------------------------ user data

    /** GET|POST /user-data/{conv}/{sid}: merges the posted changes, answers with everything stored. */
    private Res userData() {
        String conv = r.seg(1);
        conv(conv);
        Account acc = session(r.seg(2), false);
        UserData d = s.userData(conv, acc.personId);
        if (r.method.equals("POST") && r.json != null) {
            mergeUserData(conv, acc.personId, d, r.json);
            d.unixTs = now();
        }
        ObjectNode o = object();
        o.put("person_id", acc.personId);
        o.put("convention_id", conv);
        if (d.unixTs == null) o.putNull("unix_ts");
        else o.put("unix_ts", d.unixTs);
        o.put("timestamp", d.unixTs == null ? "" : String.valueOf(d.unixTs));
        o.set("profile", s.rankingProfile(conv, acc.personId));
        ObjectNode data = object();
        data.set("appointments", array().addAll(new ArrayList<JsonNode>(d.appointments.values())));
        data.set("blocks", strings(d.blocks));
        data.set("person_favorites", strings(d.personFavorites));
        data.set("news_favorites", strings(d.newsFavorites));
        data.set("read_news", strings(d.readNews));
        data.set("exhibitor_favorites", strings(d.exhibitorFavorites));
        data.set("location_visits", strings(d.locationVisits));
        ArrayNode quiz = array();
        for (Map.Entry<Long, ArrayNode> e : d.quiz.entrySet()) {
            ObjectNode q = quiz.addObject();
            q.put("quiz_id", e.getKey());
            q.put("finished", e.getValue().size() >= quizQuestions(conv, e.getKey()).size());
            q.set("results", e.getValue());
        }
        data.set("quiz", quiz);
        data.set("notes", array().addAll(new ArrayList<JsonNode>(d.notes.values())));
        ArrayNode ratings = array();
        for (Map.Entry<String, Integer> e : d.ratings.entrySet()) {
            ObjectNode rt = ratings.addObject();
            rt.put("event_id", Long.parseLong(e.getKey()));
            rt.put("er_rating", e.getValue());
        }
        data.set("ratings", ratings);
        o.set("data", data);
        return json(200, o);
    }

    private static ArrayNode strings(Collection<String> values) {
        ArrayNode a = array();
        for (String v : values) a.add(v);
        return a;
    }

    private void mergeUserData(String conv, String who, UserData d, JsonNode body) {
        toggle(body.path("blocks"), "block_id", d.blocks);
        toggle(body.path("person_favorites"), "person_id", d.personFavorites);
        toggle(body.path("exhibitor_favorites"), "exhibitor_id", d.exhibitorFavorites);
        toggle(body.path("news_favorites"), "news_id", d.newsFavorites);
        for (JsonNode id : body.path("read_news")) d.readNews.add(id.asText());
        for (JsonNode n : body.path("notes")) {
            String event = n.path("event_id").asText();
            String action = n.path("action").asText("add");
            if (action.equals("remove") || action.equals("delete")) {
                d.notes.remove(event);
            } else {
                ObjectNode note = object();
                note.put("event_id", event);
                long ts = n.path("modified_unix_ts").asLong(now());
                note.put("modified", iso(ts));
                note.put("modified_unix_ts", ts);
                note.put("text", n.path("text").asText(""));
                d.notes.put(event, note);
            }
        }
        for (JsonNode a : body.path("appointments")) {
            String action = a.path("action").asText();
            if (action.equals("delete")) {
                d.appointments.remove(a.path("appointment_id").asLong());
                continue;
            }
            long id = action.equals("add") || !a.has("appointment_id") ? s.nextId++ : a.path("appointment_id").asLong();
            ObjectNode ap = object();
            ap.put("appointment_id", id);
            ap.put("day_id", a.path("day_id").asLong());
            ap.put("text", a.path("text").asText(""));
            ap.put("title", a.path("title").asText(""));
            ap.put("start", a.path("start").asText(""));
            if (a.path("end").isNull() || a.path("end").isMissingNode()) ap.putNull("end");
            else ap.put("end", a.path("end").asText());
            long ts = a.path("modified_unix_ts").asLong(now());
            ap.put("modified", iso(ts));
            ap.put("modified_unix_ts", String.valueOf(ts));
            d.appointments.put(id, ap);
        }
        for (JsonNode rt : body.path("ratings")) {
            String event = rt.path("event_id").asText();
            if (!d.ratings.containsKey(event)) s.addScore(conv, who, s.multiplier(conv, "rate_event"));
            d.ratings.put(event, rt.path("er_rating").asInt());
        }
    }

    private void toggle(JsonNode changes, String idKey, Set<String> into) {
        for (JsonNode c : changes) {
            String id = c.path(idKey).asText();
            if (c.path("action").asText("add").equals("remove")) into.remove(id);
            else into.add(id);
        }
    }

    private static String iso(long unixTs) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(unixTs * 1000));
    }

    // ------------------------------------------------------------------ chat

    /** /me/messages/{sid}/{conv}[/{partner}]: GET overview or thread, POST a message. */
    private Res messages() {
        Account acc = session(r.seg(2), false);
        String conv = r.seg(3);
        conv(conv);
        String partner = r.seg(4);
        String me = acc.personId;
        if (r.method.equals("POST")) {
            if (partner == null || s.person(conv, partner) == null) return error(404, "unknown partner");
            String text = need("text");
            ObjectNode msg = object();
            msg.put("message_id", s.nextId++);
            msg.put("convention_id", Long.parseLong(conv));
            msg.put("from_id", me);
            msg.put("to_id", partner);
            msg.put("text", text);
            msg.put("unix_ts", System.currentTimeMillis());
            msg.put("read", false);
            s.chat.add(msg);
            ObjectNode o = object();
            o.put("id", msg.path("message_id").asText());
            return json(200, o);
        }
        Map<String, ObjectNode> latest = new LinkedHashMap<>();
        ArrayNode out = array();
        for (ObjectNode msg : s.chat) {
            if (!msg.path("convention_id").asText().equals(conv)) continue;
            String from = msg.path("from_id").asText();
            String to = msg.path("to_id").asText();
            if (!from.equals(me) && !to.equals(me)) continue;
            String other = from.equals(me) ? to : from;
            if (partner != null) {
                if (other.equals(partner)) out.add(view(msg, other));
            } else {
                latest.put(other, msg);
            }
        }
        if (partner == null) {
            for (Map.Entry<String, ObjectNode> e : latest.entrySet()) out.add(view(e.getValue(), e.getKey()));
        }
        return json(200, out);
    }

    private ObjectNode view(ObjectNode msg, String partner) {
        ObjectNode v = msg.deepCopy();
        v.put("partner_id", partner);
        return v;
    }

    /** POST /me/syncchat/{sid}/{conv}: [message ids] read, or {"partner_id"}: the whole thread read. */
    private Res syncChat() {
        Account acc = session(r.seg(2), false);
        String conv = r.seg(3);
        conv(conv);
        int count = 0;
        for (ObjectNode msg : s.chat) {
            if (!msg.path("convention_id").asText().equals(conv) || !msg.path("to_id").asText().equals(acc.personId)) continue;
            boolean read = false;
            if (r.json != null && r.json.isArray()) {
                for (JsonNode id : r.json) if (id.asText().equals(msg.path("message_id").asText())) read = true;
            } else if (r.param("partner_id") != null) {
                read = msg.path("from_id").asText().equals(r.param("partner_id"));
            }
            if (read && !msg.path("read").asBoolean()) {
                msg.put("read", true);
                count++;
            }
        }
        ObjectNode o = object();
        o.put("success", true);
        o.put("marked_read", count);
        return json(200, o);
    }

    // ------------------------------------------------------------------ quiz

    private JsonNode quizSeed(String conv, long quizId) {
        for (JsonNode q : conv(conv).path("server").path("quizzes")) {
            if (q.path("quiz_id").asLong() == quizId) return q;
        }
        throw new Stop(error(404, "unknown quiz " + quizId));
    }

    private List<JsonNode> quizQuestions(String conv, long quizId) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode q : quizSeed(conv, quizId).path("questions")) list.add(q);
        return list;
    }

    /** GET|POST /quiz/{conv}/{id}/{quizId}. */
    private Res quiz() {
        String conv = r.seg(1);
        String who = who(r.seg(2));
        long quizId = Long.parseLong(r.seg(3));
        List<JsonNode> questions = quizQuestions(conv, quizId);
        UserData d = s.userData(conv, who);
        ArrayNode results = d.quiz.get(quizId);
        if (results == null) {
            results = array();
            d.quiz.put(quizId, results);
        }
        int answered = results.size();
        if (r.method.equals("POST")) {
            if (answered >= questions.size()) return error(409, "quiz finished");
            JsonNode q = questions.get(answered);
            if (q.path("question_id").asLong() != body().path("question_id").asLong()) return error(409, "not the current question");
            JsonNode chosen = body().path("option_id");
            String correctId = q.path("correct_option_id").asText();
            boolean correct = !chosen.isNull() && !chosen.isMissingNode() && chosen.asText().equals(correctId);
            ObjectNode result = results.addObject();
            ObjectNode question = result.putObject("question");
            question.put("question_id", q.path("question_id").asLong());
            question.put("question_name", q.path("question_name").asText());
            ObjectNode answer = result.putObject("answer");
            answer.put("correct", correct);
            answer.put("your_option_id", chosen.isNull() || chosen.isMissingNode() ? null : chosen.asText());
            answer.put("your_option_name", optionName(q, chosen.asText()));
            answer.put("correct_option_id", correctId);
            answer.put("correct_option_name", optionName(q, correctId));
            if (correct) s.addScore(conv, who, quizSeed(conv, quizId).path("points_per_question").asInt(1));
            d.unixTs = now();
            ObjectNode o = object();
            o.put("status", "success");
            o.put("correct", correct);
            o.set("your_option_id", answer.get("your_option_id"));
            o.put("correct_option_id", correctId);
            return json(200, o);
        }
        ObjectNode o = object();
        boolean finished = answered >= questions.size();
        if (finished) {
            o.putNull("question");
            o.set("options", array());
        } else {
            JsonNode q = questions.get(answered);
            ObjectNode question = o.putObject("question");
            question.put("question_id", q.path("question_id").asLong());
            question.put("question_name", q.path("question_name").asText());
            ArrayNode options = o.putArray("options");
            for (JsonNode opt : q.path("options")) {
                ObjectNode op = options.addObject();
                op.put("option_id", opt.path("option_id").asText());
                op.put("option_name", opt.path("option_name").asText());
            }
        }
        o.put("current_position", Math.min(answered + 1, questions.size()));
        o.put("max_position", questions.size());
        o.put("finished", finished);
        o.set("results", results);
        return json(200, o);
    }

    private static String optionName(JsonNode question, String optionId) {
        for (JsonNode opt : question.path("options")) {
            if (opt.path("option_id").asText().equals(optionId)) return opt.path("option_name").asText();
        }
        return null;
    }

    // ------------------------------------------------------------------ votings

    private JsonNode votingSeed(String conv, String votingId) {
        for (JsonNode v : conv(conv).path("server").path("votings")) {
            if (v.path("voting").path("id").asText().equals(votingId)) return v;
        }
        return null;
    }

    private String voteKey(String conv, String votingId, String who, String event, JsonNode voting) {
        boolean once = voting.path("voting").path("participation").asText("once").equals("once");
        return conv + "|" + votingId + "|" + who + (once || event == null ? "" : "|" + event);
    }

    /** GET /votings/{conv}/{id}/{votingId}[/{eventId}]: 400 unknown, 409 already sent. */
    private Res survey() {
        String conv = r.seg(1);
        String who = who(r.seg(2));
        JsonNode v = votingSeed(conv, r.seg(3));
        if (v == null) return error(400, "voting not found");
        if (s.votesSent.contains(voteKey(conv, r.seg(3), who, r.seg(4), v))) return error(409, "already voted");
        ObjectNode o = object();
        o.set("votings", array().add(v.path("voting")));
        o.set("voting_questions", v.path("voting_questions"));
        o.set("voting_options", v.path("voting_options"));
        o.put("participation", "allowed");
        return json(200, o);
    }

    /** POST /votings/{conv}/{id}: counts every answer once per voter (and event, unless "once"). */
    private Res vote() {
        String conv = r.seg(1);
        String who = who(r.seg(2) != null ? r.seg(2) : r.param("user_token"));
        String votingId = body().path("voting_id").asText();
        JsonNode v = votingSeed(conv, votingId);
        if (v == null) return error(400, "voting not found");
        String event = r.json.path("event_id").isNull() ? null : r.json.path("event_id").asText(null);
        String key = voteKey(conv, votingId, who, event, v);
        if (s.votesSent.contains(key)) return error(409, "already voted");
        for (JsonNode a : r.json.path("voting")) {
            String q = a.path("question_id").asText();
            String answer = a.path("answer").isNull() ? "" : a.path("answer").asText();
            if (a.has("input") && !a.path("input").isNull()) answer = answer + ":" + a.path("input").asText();
            Map<String, Integer> counts = s.tally.get(conv + "|" + votingId + "|" + q);
            if (counts == null) {
                counts = new LinkedHashMap<>();
                s.tally.put(conv + "|" + votingId + "|" + q, counts);
            }
            Integer c = counts.get(answer);
            counts.put(answer, (c == null ? 0 : c) + 1);
        }
        s.votesSent.add(key);
        s.addScore(conv, who, s.multiplier(conv, "voting"));
        return json(200, s.rankingProfile(conv, who));
    }

    // ------------------------------------------------------------------ ranking

    /** GET /ranking/{conv}/{id}: every ranked person, best first. */
    private Res ranking() {
        String conv = r.seg(1);
        conv(conv);
        who(r.seg(2));
        List<String> ids = new ArrayList<>();
        for (String id : s.rankedIds(conv)) if (!id.startsWith("guest:")) ids.add(id);
        final String c = conv;
        ids.sort((a, b) -> s.score(c, b) - s.score(c, a));
        ArrayNode out = array();
        for (String id : ids) {
            ObjectNode row = out.addObject();
            row.put("person_id", id);
            JsonNode p = s.person(conv, id);
            row.put("person_firstname", p == null ? "" : p.path("person_firstname").asText(""));
            row.put("person_lastname", p == null ? "" : p.path("person_lastname").asText(""));
            ObjectNode prof = row.putObject("profile");
            prof.put("person_rank", s.rank(conv, id));
            prof.put("person_score", s.score(conv, id));
        }
        return json(200, out);
    }

    /** POST /location-visit/{conv}/{id} [{"location_id","timestamp"}]: one point per new location. */
    private Res visits() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        UserData d = s.userData(conv, who);
        for (JsonNode v : body()) {
            if (d.locationVisits.add(v.path("location_id").asText())) s.addScore(conv, who, 1);
        }
        d.unixTs = now();
        return json(200, s.rankingProfile(conv, who));
    }

    /** POST /personscan/{conv}/{id} {"scanned_person"}: once per pair. */
    private Res personScan() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        String scanned = r.param("scanned_person");
        if (scanned == null || s.person(conv, scanned) == null) return error(404, "unknown person");
        if (s.scans.add(conv + "|" + who + "|" + scanned)) s.addScore(conv, who, s.multiplier(conv, "scan"));
        ObjectNode o = s.rankingProfile(conv, who);
        o.put("scanned_person", scanned);
        return json(200, o);
    }

    private Res beaconTracking() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        ObjectNode t = object();
        t.put("convention_id", conv);
        t.put("who", who);
        t.put("tracking_type", need("tracking_type"));
        t.put("uuid", need("uuid"));
        t.put("unix_ts", now());
        s.tracking.add(t);
        ObjectNode o = object();
        o.put("success", true);
        o.put("count", s.tracking.size());
        return json(200, o);
    }

    /** POST /lead/create/{conv}/{sid}. */
    private Res lead() {
        String conv = r.seg(2);
        conv(conv);
        Account acc = session(r.seg(3), false);
        if (r.json == null) return error(400, "no lead");
        ObjectNode lead = object();
        lead.put("lead_id", s.nextId++);
        lead.put("convention_id", conv);
        lead.put("person_id", acc.personId);
        lead.set("lead", r.json);
        s.leads.add(lead);
        ObjectNode o = object();
        o.put("status", "success");
        o.put("message", "lead created");
        o.put("lead_id", lead.path("lead_id").asLong());
        return json(200, o);
    }

    // ------------------------------------------------------------------ wall of ideas

    /** /wall-of-ideas/{conv}/{id}/{wallId}: GET the feed, POST a post (text, image, anonym), PUT a like (post). */
    private Res wall() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        String wallId = r.seg(3);
        List<ObjectNode> posts = s.walls.get(conv + "|" + wallId);
        if (posts == null) return error(404, "unknown wall");
        if (r.method.equals("POST")) {
            String text = need("text");
            boolean anonym = "yes".equals(r.param("anonym"));
            ObjectNode p = object();
            long id = s.nextId++;
            p.put("post_id", id);
            p.put("wall_id", Long.parseLong(wallId));
            p.put("text", text);
            String image = r.param("image");
            if (image != null && !image.isEmpty()) {
                String url = storeImage(image, "woi-" + id, "");
                p.put("image", url);
                p.put("image_thumb", url);
            } else {
                p.putNull("image");
                p.putNull("image_thumb");
            }
            p.put("unix_ts", now());
            p.put("person_id", anonym || who.startsWith("guest:") ? "" : who);
            p.put("anonym", anonym);
            p.put("author", who);
            posts.add(p);
            s.addScore(conv, who, s.multiplier(conv, "wall_of_idea_post"));
            return json(200, s.rankingProfile(conv, who));
        }
        if (r.method.equals("PUT")) {
            String postId = need("post");
            ObjectNode post = null;
            for (ObjectNode p : posts) if (p.path("post_id").asText().equals(postId)) post = p;
            if (post == null) return error(404, "unknown post");
            if (post.path("author").asText().equals(who)) return error(409, "own post");
            Set<String> liked = likes(conv, postId);
            if (!liked.add(who)) return error(409, "already liked");
            s.addScore(conv, who, s.multiplier(conv, "wall_of_idea_like"));
            return json(200, s.rankingProfile(conv, who));
        }
        ObjectNode o = object();
        o.put("wall_id", Long.parseLong(wallId));
        ArrayNode out = o.putArray("posts");
        for (ObjectNode p : posts) {
            ObjectNode v = out.addObject();
            v.put("post_id", p.path("post_id").asLong());
            v.put("wall_id", p.path("wall_id").asLong());
            Set<String> liked = likes(conv, p.path("post_id").asText());
            v.put("likes", liked.size() + p.path("seed_likes").asInt(0));
            v.put("likable", !liked.contains(who) && !p.path("author").asText().equals(who));
            v.put("text", p.path("text").asText());
            v.set("image", p.path("image"));
            v.set("image_thumb", p.path("image_thumb"));
            v.put("unix_ts", p.path("unix_ts").asLong());
            v.put("time_text", iso(p.path("unix_ts").asLong()));
            String author = p.path("person_id").asText("");
            JsonNode person = author.isEmpty() ? null : s.person(conv, author);
            v.put("person_id", author);
            v.put("person_firstname", person == null ? "" : person.path("person_firstname").asText(""));
            v.put("person_lastname", person == null ? "" : person.path("person_lastname").asText(""));
            v.put("person_title", person == null ? "" : person.path("person_title").asText(""));
            // The wall's adapter puts the content host in front: paths are sent relative.
            v.put("person_thumbnail", person == null ? "" : person.path("person_thumbnail").asText("").replace("${base}", ""));
            v.put("person_photo", person == null ? "" : person.path("person_photo").asText("").replace("${base}", ""));
        }
        return json(200, o);
    }

    private Set<String> likes(String conv, String postId) {
        Set<String> set = s.likes.get(conv + "|" + postId);
        if (set == null) {
            set = new java.util.HashSet<>();
            s.likes.put(conv + "|" + postId, set);
        }
        return set;
    }

    // ------------------------------------------------------------------ push and notifications

    /** POST /push[/{sid}] token, device, environment, [convention_id]: success is {"success":true}. */
    private Res push() {
        String owner = r.seg(1) == null ? "device" : session(r.seg(1), true).personId;
        String token = need("token");
        if (!"android".equals(r.param("device"))) return error(400, "unknown device");
        String conv = r.param("convention_id");
        s.pushTokens.put(token, new String[]{owner, conv == null ? "" : conv});
        ObjectNode o = object();
        o.put("success", true);
        return json(200, o);
    }

    /**
     * /notifications[/{conv}]/{id}: GET the convention's (or the global) notifications with this user's "read" and
     * "deleted" state; POST [{"notification_id", "read", "deleted"}] stores that state.
     */
    private Res notifications() {
        boolean withConv = r.seg(2) != null;
        String conv = withConv ? r.seg(1) : "";
        JsonNode list = withConv ? conv(conv).path("server").path("notifications") : s.seed.path("global_notifications");
        String who = who(withConv ? r.seg(2) : r.seg(1));
        Map<Long, ObjectNode> state = s.notificationState.get(conv + "|" + who);
        if (state == null) {
            state = new LinkedHashMap<>();
            s.notificationState.put(conv + "|" + who, state);
        }
        if (r.method.equals("POST")) {
            if (r.json == null || !r.json.isArray()) return error(400, "no notifications");
            for (JsonNode n : r.json) {
                ObjectNode st = object();
                st.put("read", n.path("read").asBoolean(false));
                st.put("deleted", n.path("deleted").asBoolean(false));
                state.put(n.path("notification_id").asLong(), st);
            }
            ObjectNode o = object();
            o.put("success", true);
            o.put("count", r.json.size());
            return json(200, o);
        }
        ArrayNode out = array();
        for (JsonNode n : list) {
            ObjectNode v = n.deepCopy();
            ObjectNode st = state.get(n.path("notification_id").asLong());
            v.put("read", st != null && st.path("read").asBoolean());
            v.put("deleted", st != null && st.path("deleted").asBoolean());
            out.add(v);
        }
        return json(200, out);
    }

    // ------------------------------------------------------------------ questions, ratings, weather

    /** POST /question/{conv}/{id} event_id, question[, name]: 409 for the same question twice. */
    private Res question() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        String event = need("event_id");
        String text = need("question").trim();
        if (text.isEmpty()) return error(400, "empty question");
        if (!s.questions.add(conv + "|" + event + "|" + who + "|" + text.toLowerCase())) return error(409, "question already in system");
        s.addScore(conv, who, s.multiplier(conv, "question"));
        ObjectNode o = s.rankingProfile(conv, who);
        o.put("question_id", s.nextId++);
        return json(200, o);
    }

    /** POST /rating/{conv}/{id} event_id, rating (1..5): stored with the user data. */
    private Res rating() {
        String conv = r.seg(1);
        conv(conv);
        String who = who(r.seg(2));
        String event = need("event_id");
        String value = r.param("er_rating") != null ? r.param("er_rating") : need("rating");
        int rating = Integer.parseInt(value);
        if (rating < 1 || rating > 5) return error(400, "rating out of range");
        UserData d = s.userData(conv, who);
        if (!d.ratings.containsKey(event)) s.addScore(conv, who, s.multiplier(conv, "rate_event"));
        d.ratings.put(event, rating);
        d.unixTs = now();
        int sum = 0;
        int count = 0;
        for (UserData other : s.userData.values()) {
            Integer v = other.ratings.get(event);
            if (v != null) {
                sum += v;
                count++;
            }
        }
        ObjectNode o = s.rankingProfile(conv, who);
        o.put("event_id", Long.parseLong(event));
        o.put("er_rating", rating);
        o.put("average", count == 0 ? 0 : (double) sum / count);
        o.put("count", count);
        return json(200, o);
    }

    /** GET /weather/{conv}: the forecast stored for each of the convention's days. */
    private Res weather() {
        String conv = r.seg(1);
        JsonNode c = conv(conv);
        ObjectNode o = object();
        o.put("convention_id", conv);
        o.set("location", c.path("configuration").path("location"));
        o.set("days", c.path("server").path("weather"));
        return json(200, o);
    }

    // ------------------------------------------------------------------ files and analytics

    /** GET /documents/{name}: the seeded document as a one-page PDF. */
    private Res document() {
        Res pdf = documentFile(r.seg(1));
        return pdf != null ? pdf : error(404, "unknown document");
    }

    private Res documentFile(String name) {
        for (JsonNode d : s.seed.path("documents")) {
            if (d.path("file").asText().equals(name)) {
                return new Res(200, "application/pdf", StandInState.pdf(d.path("title").asText(), StandInState.strings(d.path("lines"))));
            }
        }
        return null;
    }

    /** GET /images/{name}: an upload, or a seeded image drawn as a solid PNG. */
    private Res image() {
        String name = r.seg(1);
        byte[] upload = name == null ? null : s.uploads.get(name);
        if (upload != null) return new Res(200, name.endsWith(".png") ? "image/png" : "image/jpeg", upload);
        JsonNode img = s.seed.path("images").path(name == null ? "" : name);
        if (img.isMissingNode()) return error(404, "unknown image");
        return new Res(200, "image/png", StandInState.png(img.path("color").asText(), img.path("width").asInt(64), img.path("height").asInt(64)));
    }

    /** The Piwik tracker endpoint: GET with the query, POST with form fields or {"requests":["?..."]}; counts hits. */
    private Res analytics() {
        int before = s.analyticsHits.size();
        // Each bulk entry is counted as a hit without any check of its idsite or rec parameters,
        // whereas the Piwik server checks every request in a bulk post.
        if (r.json != null && r.json.has("requests")) {
            for (Iterator<JsonNode> it = r.json.path("requests").elements(); it.hasNext(); ) s.analyticsHits.add(it.next().asText());
        } else if (!r.query.isEmpty() || !r.form.isEmpty()) {
            Map<String, String> all = new LinkedHashMap<>(r.query);
            all.putAll(r.form);
            if (!all.containsKey("idsite")) return error(400, "no idsite");
            s.analyticsHits.add(all.toString());
        } else {
            return error(400, "no hit");
        }
        // A single GET hit also gets this JSON reply with invalid fixed at 0. The Piwik server
        // answers a GET tracking request with a transparent GIF image, or with an empty 204 when
        // send_image=0 is given.
        ObjectNode o = object();
        o.put("status", "success");
        o.put("tracked", s.analyticsHits.size() - before);
        o.put("invalid", 0);
        return json(200, o);
    }
}
