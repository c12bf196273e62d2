// Backend stand-in (test-side): the in-memory state of the stand-in server, seeded from seed.json beside this file:
// accounts, sessions, tokens, user data, chat, quiz answers, votes, wall posts, scores, pushes and analytics hits.
package net.caldetra.mea.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInState {

    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonNode seed;
    final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    final Map<String, Account> accountsById = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    /** token -> {email, purpose ("register", "password", "email")}. */
    final Map<String, String[]> tokens = new LinkedHashMap<>();
    final Map<String, UserData> userData = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();
    final List<ObjectNode> chat = new ArrayList<>();
    /** key conv|voting|voter(|event) of every voting sent. */
    final Set<String> votesSent = new HashSet<>();
    /** conv|voting|question -> answer -> count. */
    final Map<String, Map<String, Integer>> tally = new LinkedHashMap<>();
    /** conv|wall -> posts. */
    final Map<String, List<ObjectNode>> walls = new LinkedHashMap<>();
    final Map<String, Set<String>> likes = new HashMap<>();
    final Set<String> scans = new HashSet<>();
    final Set<String> questions = new HashSet<>();
    final List<ObjectNode> tracking = new ArrayList<>();
    final List<JsonNode> leads = new ArrayList<>();
    /** push token -> {person or device id, convention id}. */
    final Map<String, String[]> pushTokens = new LinkedHashMap<>();
    /** conv|who -> notification id -> {"read", "deleted"}. */
    final Map<String, Map<Long, ObjectNode>> notificationState = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<String> analyticsHits = new ArrayList<>();
    /** Per convention: persons changed since the seed (version and timestamp bump). */
    final Map<String, Integer> personsVersion = new HashMap<>();
    long nextId = 5000;

    /** An account: login data and the profile the server keeps for it. */
    static class Account {
        String email;
        String password;
        boolean passwordExpired;
        String personId;
        ObjectNode profile;
        /** convention id -> the nested per-convention "profile" object. */
        ObjectNode conventionProfiles;
        Set<String> conventions = new LinkedHashSet<>();
        Set<String> usedPasswords = new HashSet<>();
        /** A new address waiting for the token mailed to it; the profile names it meanwhile. */
        String pendingEmail;
    }

    /** What one user (or guest device) keeps in one convention. */
    static class UserData {
        Set<String> blocks = new LinkedHashSet<>();
        Set<String> personFavorites = new LinkedHashSet<>();
        Set<String> exhibitorFavorites = new LinkedHashSet<>();
        Set<String> newsFavorites = new LinkedHashSet<>();
        Set<String> readNews = new LinkedHashSet<>();
        Set<String> locationVisits = new LinkedHashSet<>();
        Map<String, ObjectNode> notes = new LinkedHashMap<>();
        Map<Long, ObjectNode> appointments = new LinkedHashMap<>();
        Map<String, Integer> ratings = new LinkedHashMap<>();
        /** quiz id -> results in answer order. */
        Map<Long, ArrayNode> quiz = new LinkedHashMap<>();
        Long unixTs;
    }

    StandInState(JsonNode seed) {
        this.seed = seed;
        for (JsonNode a : seed.path("accounts")) {
            Account acc = new Account();
            acc.email = a.path("email").asText();
            acc.password = a.path("password").asText();
            acc.passwordExpired = a.path("password_expired").asBoolean(false);
            acc.profile = ((ObjectNode) a.path("profile")).deepCopy();
            acc.personId = acc.profile.path("person_id").asText();
            acc.conventionProfiles = a.has("convention_profiles") ? ((ObjectNode) a.get("convention_profiles")).deepCopy() : BackendStandIn.object();
            acc.usedPasswords.add(acc.password);
            acc.conventions.addAll(strings(a.path("conventions")));
            accountsByEmail.put(acc.email.toLowerCase(), acc);
            accountsById.put(acc.personId, acc);
        }
        for (JsonNode c : seed.path("conventions")) {
            String conv = c.path("convention_id").asText();
            for (JsonNode w : c.path("walls")) {
                List<ObjectNode> posts = new ArrayList<>();
                for (JsonNode p : w.path("posts")) posts.add(((ObjectNode) p).deepCopy());
                walls.put(conv + "|" + w.path("wall_id").asText(), posts);
            }
            for (JsonNode m : c.path("chat")) {
                ObjectNode msg = ((ObjectNode) m).deepCopy();
                msg.put("convention_id", Long.parseLong(conv));
                chat.add(msg);
            }
        }
    }

    /** Reads seed.json (-Dstub.seed, the class path, or stubs/server/... from the working directory) and fills in its dates. */
    static JsonNode loadSeed() throws IOException {
        String path = System.getProperty("stub.seed");
        File f = new File(path != null ? path : "stubs/server/net/caldetra/mea/stub/seed.json");
        InputStream in = path == null ? StandInState.class.getResourceAsStream("seed.json") : null;
        byte[] bytes;
        if (in == null) {
            bytes = Files.readAllBytes(f.toPath());
        } else {
            try (InputStream s = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
                bytes = out.toByteArray();
            }
        }
        return BackendStandIn.JSON.readTree(dates(new String(bytes, StandardCharsets.UTF_8)));
    }

    /**
     * "${day:N}" -> the date N days from today; "${unix:N}" / "${ms:N}" (quotes included) -> that day's midnight as a number.
     * Today is the conventions' day (the app reads dates in Europe/Berlin), not the machine's.
     */
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

    static String dates(String text) {
        Matcher m = Pattern.compile("\"\\$\\{(unix|ms):(-?\\d+)\\}\"|\\$\\{day:(-?\\d+)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Calendar day = Calendar.getInstance(TIME_ZONE);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            String value;
            if (m.group(3) != null) {
                day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                format.setTimeZone(TIME_ZONE);
                value = format.format(day.getTime());
            } else {
                day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
                value = String.valueOf(m.group(1).equals("ms") ? day.getTimeInMillis() : day.getTimeInMillis() / 1000);
            }
            m.appendReplacement(out, value);
        }
        m.appendTail(out);
        return out.toString();
    }

    // ------------------------------------------------------------------ tests' view

    /** The last token "mailed" to this address (registration, password reset, e-mail change), or null. */
    public synchronized String lastToken(String email) {
        String last = null;
        for (Map.Entry<String, String[]> e : tokens.entrySet()) {
            if (e.getValue()[0].equalsIgnoreCase(email)) last = e.getKey();
        }
        return last;
    }

    /** Ends every session, so the next call with an old session id gets 401. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Takes a convention off the server: it leaves the list and its endpoints answer 403. */
    public synchronized void removeConvention(String conv) {
        Iterator<JsonNode> it = seed.path("conventions").iterator();
        while (it.hasNext()) {
            if (it.next().path("convention_id").asText().equals(conv)) it.remove();
        }
    }

    /** The Android app version the version call names (seed "app"."android_version"). */
    public synchronized void setAppVersion(String version) {
        ((ObjectNode) seed.path("app")).put("android_version", version);
    }

    /** Switches a feature flag of a convention's configuration, e.g. "limit_app_access" (the approval). */
    public synchronized void setFeature(String conv, String feature, boolean on) {
        ((ObjectNode) convention(conv).path("configuration").path("features")).put(feature, on);
    }

    public synchronized int analyticsHitCount() {
        return analyticsHits.size();
    }

    public synchronized List<String> analyticsHits() {
        return new ArrayList<>(analyticsHits);
    }

    public synchronized Map<String, String[]> pushRegistrations() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** The questions received, each "convention|event_id|person_id|question in lower case". */
    public synchronized List<String> questionsAsked() {
        return new ArrayList<>(questions);
    }

    /** The votes counted for one question of a voting: answer id (":" input text) -> count. */
    public synchronized Map<String, Integer> votes(String conv, String votingId, String questionId) {
        Map<String, Integer> counts = tally.get(conv + "|" + votingId + "|" + questionId);
        return counts == null ? new LinkedHashMap<String, Integer>() : new LinkedHashMap<>(counts);
    }

    /** The beacon-tracking posts received: convention_id, who, tracking_type, uuid, unix_ts. */
    public synchronized List<ObjectNode> beaconTrackings() {
        return new ArrayList<>(tracking);
    }

    /** The leads created: lead_id, convention_id, person_id (the staff member), lead (as posted). */
    public synchronized List<JsonNode> leads() {
        return new ArrayList<>(leads);
    }

    // ------------------------------------------------------------------ lookups

    JsonNode convention(String conv) {
        if (conv == null) return null;
        for (JsonNode c : seed.path("conventions")) {
            if (c.path("convention_id").asText().equals(conv)) return c;
        }
        return null;
    }

    String newSession(Account acc) {
        String sid = "S" + hex(20);
        sessions.put(sid, acc.personId);
        return sid;
    }

    String newToken(String email, String purpose) {
        String token = hex(16);
        tokens.put(token, new String[]{email, purpose});
        System.out.println("[stand-in] mail to " + email + ": " + purpose + " token " + token);
        return token;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static boolean isSessionId(String s) {
        return s != null && s.matches("S[0-9a-f]{40}");
    }

    static boolean isNumber(String s) {
        return s != null && s.matches("-?\\d+");
    }

    UserData userData(String conv, String who) {
        String key = conv + "|" + who;
        UserData d = userData.get(key);
        if (d == null) {
            d = new UserData();
            // one planner per person and convention: it starts from the blocks the seed gives the profile
            for (JsonNode b : conventionProfile(conv, who).path("blocks")) d.blocks.add(b.path("block_id").asText());
            userData.put(key, d);
        }
        return d;
    }

    /** A member's profile data (Profile keys): an account's profile, else the seeded person; null if not a member. */
    JsonNode person(String conv, String personId) {
        Account acc = accountsById.get(personId);
        if (acc != null) return acc.conventions.contains(conv) ? acc.profile : null;
        for (JsonNode p : seed.path("persons")) {
            if (p.path("person_id").asText().equals(personId) && strings(p.path("conventions")).contains(conv)) return p;
        }
        return null;
    }

    /** The members of a convention: accounts and seeded persons. */
    List<JsonNode> members(String conv) {
        List<JsonNode> out = new ArrayList<>();
        for (Account acc : accountsById.values()) if (acc.conventions.contains(conv)) out.add(acc.profile);
        for (JsonNode p : seed.path("persons")) if (strings(p.path("conventions")).contains(conv)) out.add(p);
        return out;
    }

    /** A member's settings in one convention (chat, e-mail flag, tags, exhibitor, check-in). */
    JsonNode conventionProfile(String conv, String personId) {
        Account acc = accountsById.get(personId);
        if (acc != null) return acc.conventionProfiles.path(conv);
        for (JsonNode p : seed.path("persons")) {
            if (p.path("person_id").asText().equals(personId)) return p.path("convention_profiles").path(conv);
        }
        return BackendStandIn.object();
    }

    // ------------------------------------------------------------------ ranking

    int multiplier(String conv, String key) {
        JsonNode c = convention(conv);
        return c == null ? 1 : c.path("configuration").path("ranking").path(key).asInt(1);
    }

    void addScore(String conv, String who, int points) {
        scores.put(conv + "|" + who, score(conv, who) + points);
    }

    int score(String conv, String who) {
        Integer s = scores.get(conv + "|" + who);
        if (s == null) {
            // Before any activity: the score the seed gives the member in this convention.
            s = who.startsWith("guest:") ? 0 : conventionProfile(conv, who).path("score").asInt(0);
        }
        return s;
    }

    /** 1 + the number of ranked persons with a higher score. */
    int rank(String conv, String who) {
        int mine = score(conv, who);
        int rank = 1;
        for (String other : rankedIds(conv)) {
            if (!other.equals(who) && score(conv, other) > mine) rank++;
        }
        return rank;
    }

    /** The members and every person or device that scored in this convention. */
    Set<String> rankedIds(String conv) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonNode p : members(conv)) ids.add(p.path("person_id").asText());
        for (String key : scores.keySet()) {
            if (key.startsWith(conv + "|")) ids.add(key.substring(conv.length() + 1));
        }
        return ids;
    }

    ObjectNode rankingProfile(String conv, String who) {
        ObjectNode o = BackendStandIn.object();
        o.put("status", "success");
        o.put("person_id", who.startsWith("guest:") ? who.substring(6) : who);
        int rank = rank(conv, who);
        int score = score(conv, who);
        o.put("person_rank", rank);
        o.put("person_score", score);
        o.put("rank", rank);
        o.put("score", score);
        o.put("current_position", rank);
        int wins = 0;
        for (ArrayNode results : userData(conv, who).quiz.values()) {
            for (JsonNode r : results) if (r.path("answer").path("correct").asBoolean()) wins++;
        }
        o.put("wins", wins);
        return o;
    }

    // ------------------------------------------------------------------ files

    /** A solid-colour PNG, colour "#rrggbb". */
    static byte[] png(String colour, int width, int height) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0; y < height; y++) {
            int row = y * (width * 3 + 1);
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    /** A one-page PDF showing the title and the lines of text. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 18 Tf 56 780 Td (" + pdfText(title) + ") Tj /F1 11 Tf");
        for (String line : lines) content.append(" 0 -20 Td (").append(pdfText(line)).append(") Tj");
        content.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') sb.append('\\');
            sb.append(ch < 256 ? ch : '?');
        }
        return sb.toString();
    }

    static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) out.add(it.next().asText());
        return out;
    }
}
