// Part of the replacement server (see ReplacementServer): stands in for the alarm platform behind
// AppUtils.getApiBaseUrl() (".../apiv1/<endpoint>") and the monitoring-centre receiver. Real in-memory
// state (accounts and tokens, profiles and contacts, alerts with events, positions and audio, smart
// alarms, actions) and the platform's own trial/subscription rule.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Keeps accounts, alerts, smart alarms, actions, audio and info requests in memory, and answers
 * app requests through api(), which dispatches on the endpoint name. externalLogin, activate,
 * forgot and infoRequest need no credentials; every other known endpoint first needs an account
 * whose id and auth_token match the body, or it gets a 401. Each reply is a status plus JSON, and
 * errors carry {"error": message}. alert and smartAlarm refuse with 210 once the 30-day trial from
 * account creation has passed. Tracker endpoints show another user's alerts and smart alarms to a
 * caller that user names in contacts by e-mail or phone.
 */
public class Platform {
    public static final long TRIAL_MILLIS = 30L * 24 * 3600 * 1000;
    /** ECG packets the platform asks for during an alarm of an account with an ECG recorder. */
    public static final int ECG_ALARM_PACKETS = 300;
    static final List<String> PROFILE_KEYS = List.of("first_name", "name", "street", "number", "postal_code",
            "city", "country", "country_iso", "language", "phone", "email_address");

    public static class Account {
        public final int id;
        public final String authToken;
        public long trialEnd;
        public boolean securitasActive, ecgActive;
        public String email, extLoginType = "", extLoginId = "", deviceToken = "", pin = "";
        public final JsonObject profile = new JsonObject();
        public JsonArray contacts = new JsonArray();
        Account(int id, String token, String email, long now) {
            this.id = id; authToken = token; this.email = email; trialEnd = now + TRIAL_MILLIS;
        }
        public String phone() { return str(profile, "phone"); }
    }

    public record Position(int id, double lat, double lng, String locationString, long timestamp) {}

    public static class Audio {
        public final int id, userId;
        public final String contentType, publicKey;
        public final byte[] bytes;
        Audio(int id, int userId, String contentType, byte[] bytes, String key) {
            this.id = id; this.userId = userId; this.contentType = contentType; this.bytes = bytes; publicKey = key;
        }
    }

    public static class Alert {
        public final int id, userId;
        public final String intAlertId;
        public final long startedAt;
        public Long stoppedAt;
        public boolean test;
        public Integer smartAlarmId;
        public String data = "";
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();
        public final List<Position> positions = new CopyOnWriteArrayList<>();
        public final List<Audio> audio = new CopyOnWriteArrayList<>();
        public final List<JsonObject> ecg = new CopyOnWriteArrayList<>();
        boolean messageSent;
        Alert(int id, int userId, String intAlertId, long startedAt) {
            this.id = id; this.userId = userId; this.intAlertId = intAlertId; this.startedAt = startedAt;
        }
        public boolean active() { return stoppedAt == null; }
    }

    /** status as the app sends it: 1 started, 2 updated/snoozed, 3 safe, 4 fake call not OK, 0 stopped. */
    public static class SmartAlarm {
        public final int id, userId;
        public final String intId;
        public final long startedAt;
        public int status;
        public Long endTime, stoppedAt;
        public final JsonObject data = new JsonObject();
        public JsonArray contacts = new JsonArray();
        public final List<Position> positions = new CopyOnWriteArrayList<>();
        SmartAlarm(int id, int userId, String intId, long startedAt) {
            this.id = id; this.userId = userId; this.intId = intId; this.startedAt = startedAt;
        }
        public boolean active() { return status == 1 || status == 2; }
    }

    public record Action(int id, int userId, String command, JsonObject body) {}

    public record Reply(int status, JsonElement json) {}

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final List<SmartAlarm> smartAlarms = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();
    private final List<Audio> audio = new ArrayList<>();
    private final List<String> infoRequests = new ArrayList<>();
    private int nextUser = 1, nextTracking = 1, nextPosition = 1, nextAudio = 1, nextAction = 1;

    Platform(String baseUrl) { this.baseUrl = baseUrl; }

    // ---- state for tests
    synchronized Account account(String email) { return byEmail(email); }
    synchronized List<Alert> alerts() { return new ArrayList<>(alerts); }
    synchronized List<SmartAlarm> smartAlarms() { return new ArrayList<>(smartAlarms); }
    synchronized List<Action> actions() { return new ArrayList<>(actions); }
    synchronized List<String> infoRequests() { return new ArrayList<>(infoRequests); }
    synchronized void setTrialEnd(String email, long millis) { need(email).trialEnd = millis; }
    synchronized void setSecuritasActive(String email, boolean on) { need(email).securitasActive = on; }

    private Account need(String email) {
        Account a = byEmail(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    /** The bytes behind audio_url ("<id>.m4a") or audio_public_url ("public/<key>.m4a"). */
    synchronized Audio audioAt(String rest) {
        String r = rest.replaceFirst("\\.m4a$", "");
        return find(audio, r.startsWith("public/") ? x -> x.publicKey.equals(r.substring(7)) : x -> String.valueOf(x.id).equals(r));
    }

    // ---- dispatch
    synchronized Reply api(String endpoint, JsonObject b, List<ReplacementServer.FilePart> files) {
        switch (endpoint) {
            case "externalLogin": return externalLogin(b);
            case "activate": return activate(b);
            case "forgot": return byEmail(str(b, "email_address")) != null ? ok(new JsonObject())
                    : err(400, "no account with this e-mail address");
            case "infoRequest":
                if (str(b, "email_address").isBlank()) return err(400, "email_address is required");
                infoRequests.add(str(b, "email_address").trim());
                return ok(new JsonObject());
            case "updateProfile": case "getStatus": case "alert": case "alarm-receiver": case "sendAudio":
            case "positionUpdate": case "smartAlarm": case "doAction": case "trackerOverview": case "trackerDetail":
                break;
            default: return err(404, "unknown endpoint " + endpoint);
        }
        Account a = find(accounts, x -> String.valueOf(x.id).equals(str(b, "user_id")) && x.authToken.equals(str(b, "auth_token")));
        if (a == null) return err(401, "invalid user_id or auth_token");
        return switch (endpoint) {
            case "updateProfile" -> {
                String e = applyProfile(a, b);
                JsonObject r = new JsonObject();
                r.addProperty("user_id", a.id);
                yield e == null ? ok(r) : err(400, e);
            }
            case "getStatus" -> {
                JsonObject r = new JsonObject();
                r.addProperty("securitas_active", a.securitasActive ? "1" : "0");
                r.addProperty("ecg_active", a.ecgActive ? "1" : "0");
                yield ok(r);
            }
            case "alert", "alarm-receiver" -> alert(a, b);
            case "sendAudio" -> sendAudio(a, b, files);
            case "positionUpdate" -> positionUpdate(a, b);
            case "smartAlarm" -> smartAlarm(a, b);
            case "doAction" -> doAction(a, b);
            case "trackerOverview" -> trackerOverview(a);
            default -> trackerDetail(a, b);
        };
    }

    private Reply externalLogin(JsonObject b) {
        String email = str(b, "email_address").trim(), type = str(b, "ext_login_type"), extId = str(b, "ext_login_id");
        if (email.isEmpty()) return err(400, "email_address is required");
        boolean external = !extId.isEmpty() && !type.isEmpty() && !type.equals("email");
        Account a = byEmail(email);
        if (a == null && external) a = find(accounts, x -> x.extLoginType.equals(type) && x.extLoginId.equals(extId));
        if (a == null) {
            a = new Account(nextUser++, hex(16), email, System.currentTimeMillis());
            a.profile.addProperty("email_address", email);
            accounts.add(a);
        }
        if (external) { a.extLoginType = type; a.extLoginId = extId; }
        String e = applyProfile(a, b);
        return e != null ? err(400, e) : login(a);
    }

    /** Activation of an existing account on a (new) device: e-mail address plus the account's phone number. */
    private Reply activate(JsonObject b) {
        Account a = byEmail(str(b, "email_address"));
        if (a == null || !samePhone(a.phone(), str(b, "mphone"))) return err(400, "unknown e-mail address or phone number");
        return login(a);
    }

    private Reply login(Account a) {
        JsonObject r = new JsonObject();
        r.addProperty("auth_token", a.authToken);
        r.addProperty("user_id", a.id);
        return ok(r);
    }

    /** Stores the profile fields, contacts, device token and PIN present in b; answers an error text or null. */
    private String applyProfile(Account a, JsonObject b) {
        String email = str(b, "email_address").trim();
        if (!email.isEmpty() && byEmail(email) != null && byEmail(email) != a) return "email_address already in use";
        JsonArray contacts;
        try {
            contacts = b.has("contacts") ? contactsOf(b.get("contacts")) : null;
        } catch (RuntimeException ex) {
            return "contacts must be a JSON array";
        }
        for (String k : PROFILE_KEYS)
            if (b.has(k) && !b.get(k).isJsonNull() && !(k.equals("email_address") && email.isEmpty()))
                a.profile.addProperty(k, k.equals("email_address") ? email : str(b, k));
        if (!email.isEmpty()) a.email = email;
        if (contacts != null) a.contacts = contacts;
        if (b.has("device_token")) a.deviceToken = str(b, "device_token");
        if (b.has("pin")) a.pin = str(b, "pin");
        return null;
    }

    private Reply alert(Account a, JsonObject b) {
        if (trialEnded(a)) return err(210, "trial period ended");
        String alertId = str(b, "alert_id"), intId = str(b, "int_alert_id");
        Alert al = alertId.isEmpty() ? null : find(alerts, x -> x.userId == a.id && String.valueOf(x.id).equals(alertId));
        if (al == null && !intId.isEmpty()) al = find(alerts, x -> x.userId == a.id && intId.equals(x.intAlertId));
        if (al == null) alerts.add(al = new Alert(nextTracking++, a.id, intId, System.currentTimeMillis() / 1000));
        al.test |= "0".equals(str(b, "is_test")) || "1".equals(str(b, "in_flow"));
        if (num(b, "smart_alarm_id") != null) al.smartAlarmId = num(b, "smart_alarm_id").intValue();
        if (b.has("data")) al.data = str(b, "data");
        al.events.add(b.deepCopy());
        Position p = position(b, "alert_timestamp");
        if (p != null) al.positions.add(p);
        Audio au = find(audio, x -> x.userId == a.id && String.valueOf(x.id).equals(str(b, "audio_id")));
        if (au != null && !al.audio.contains(au)) al.audio.add(au);
        if ("0".equals(str(b, "status")) && al.active()) al.stoppedAt = System.currentTimeMillis() / 1000;

        JsonObject r = new JsonObject();
        r.addProperty("alert_id", String.valueOf(al.id));
        if (!al.active()) {
            r.addProperty("stop_alarm", "1");
            r.addProperty("stop_recording", "1");
        } else {
            if (a.ecgActive) r.addProperty("ecg_alarm_packets", ECG_ALARM_PACKETS);
            JsonObject centre = null;
            for (JsonElement c : a.contacts)
                if (c.isJsonObject() && "callcenter".equals(str(c.getAsJsonObject(), "type"))) centre = c.getAsJsonObject();
            // Asked on every reply while the alert runs; the app places the call once.
            if (a.securitasActive && centre != null && !phoneOf(centre).isEmpty()) {
                r.addProperty("outgoing_call", phoneOf(centre));
            }
        }
        if (al.test && !al.messageSent) {
            r.addProperty("error_message", "Test alarm " + al.id + " received");
            al.messageSent = true;
        }
        return ok(r);
    }

    private Reply sendAudio(Account a, JsonObject b, List<ReplacementServer.FilePart> files) {
        ReplacementServer.FilePart f = files.stream().filter(x -> x.name().equals("uploaded")).findFirst()
                .orElse(files.isEmpty() ? null : files.get(0));
        if (f == null || f.bytes().length == 0) return err(400, "file part uploaded is required");
        Audio au = new Audio(nextAudio++, a.id, f.contentType(), f.bytes(), hex(12));
        audio.add(au);
        Alert al = find(alerts, x -> x.userId == a.id && String.valueOf(x.id).equals(str(b, "alert_id")));
        if (al != null) al.audio.add(au);
        JsonObject r = new JsonObject();
        r.addProperty("audio_id", String.valueOf(au.id));
        r.addProperty("audio_url", baseUrl + "/audio/" + au.id + ".m4a");
        r.addProperty("audio_public_url", baseUrl + "/audio/public/" + au.publicKey + ".m4a");
        return ok(r);
    }

    private Reply positionUpdate(Account a, JsonObject b) {
        SmartAlarm sa = find(smartAlarms, x -> x.userId == a.id && String.valueOf(x.id).equals(str(b, "smart_alarm_id")));
        if (sa == null) sa = find(smartAlarms, x -> x.userId == a.id && (String.valueOf(x.id).equals(str(b, "int_smart_alarm_id"))
                || x.intId.equals(str(b, "int_smart_alarm_id"))));
        Position p = position(b, "location_timestamp");
        if (p == null) return err(400, "location_lat and location_lng are required");
        if (sa != null && sa.active()) sa.positions.add(p);
        // "2": the smart alarm is still running but its end time has passed, so the app raises the alarm.
        String status = sa == null || !sa.active() ? "0"
                : sa.endTime != null && System.currentTimeMillis() / 1000 > sa.endTime ? "2" : "1";
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        if (sa != null) r.addProperty("smart_alarm_id", String.valueOf(sa.id));
        return ok(r);
    }

    private Reply smartAlarm(Account a, JsonObject b) {
        if (trialEnded(a)) return err(210, "trial period ended");
        Long id = num(b, "smart_alarm_id"), end = num(b, "end_time"), status = num(b, "status");
        long now = System.currentTimeMillis() / 1000;
        JsonArray contacts;
        try {
            contacts = b.has("contacts") ? contactsOf(b.get("contacts")) : null;
        } catch (RuntimeException ex) {
            return err(211, "contacts must be a JSON array");
        }
        if (status == null) return err(211, "status is required");
        if (b.has("end_time") && end == null) return err(211, "end_time must be a timestamp");
        if ((status == 1 || status == 2) && "1".equals(str(b, "securitas")) && !a.securitasActive)
            return err(211, "Securitas is not active for this account");
        SmartAlarm sa;
        if (id == null || id == 0) {
            if (end == null) return err(211, "end_time is required");
            if (end <= now) return err(211, "end_time lies in the past");
            smartAlarms.add(sa = new SmartAlarm(nextTracking++, a.id, str(b, "int_smart_alarm_id"), now));
        } else {
            sa = find(smartAlarms, x -> x.userId == a.id && x.id == id);
            if (sa == null) return err(211, "unknown smart_alarm_id");
        }
        sa.status = status.intValue();
        if (end != null) sa.endTime = end;
        sa.stoppedAt = sa.active() ? null : sa.stoppedAt != null ? sa.stoppedAt : now;
        for (var e : b.entrySet())
            if (!List.of("api_key", "version", "auth_token", "user_id", "contacts").contains(e.getKey())) sa.data.add(e.getKey(), e.getValue());
        if (contacts != null && (contacts.size() > 0 || id == null || id == 0)) sa.contacts = contacts;
        JsonObject r = new JsonObject();
        r.addProperty("smart_alarm_id", String.valueOf(sa.id));
        return ok(r);
    }

    private Reply doAction(Account a, JsonObject b) {
        String command = str(b, "command");
        if (!List.of("markSafe", "sawButton", "sendLog", "uploadEcg").contains(command)) return err(400, "unknown command");
        if (command.equals("uploadEcg")) {
            if (str(b, "extra").isEmpty()) return err(400, "extra (upload URL) is required");
            a.ecgActive = true;
            Alert al = find(alerts, x -> x.userId == a.id && String.valueOf(x.id).equals(str(b, "alert_id")));
            if (al != null) al.ecg.add(b.deepCopy());
        }
        Action act = new Action(nextAction++, a.id, command, b.deepCopy());
        actions.add(act);
        JsonObject r = new JsonObject();
        r.addProperty("action_id", act.id());
        return ok(r);
    }

    // ---- tracking: the alerts and smart alarms of users who named the caller in their contacts

    private Reply trackerOverview(Account me) {
        List<JsonObject> list = new ArrayList<>();
        for (Alert al : alerts) {
            Account owner = owner(al.userId);
            if (names(owner.contacts, me, owner)) list.add(tracking(al.id, owner, al.smartAlarmId != null, lastPlace(al.positions),
                    al.startedAt, al.stoppedAt, al.active(), false));
        }
        for (SmartAlarm sa : smartAlarms) {
            Account owner = owner(sa.userId);
            if (names(owner.contacts, me, owner) || names(sa.contacts, me, owner))
                list.add(tracking(sa.id, owner, true, str(sa.data, "location_string"), sa.startedAt, sa.stoppedAt, sa.active(), false));
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> Long.parseLong(o.get("start_timestamp").getAsString()))
                .thenComparingInt(o -> Integer.parseInt(o.get("id").getAsString())).reversed());
        JsonArray r = new JsonArray();
        list.forEach(r::add);
        return ok(r);
    }

    private Reply trackerDetail(Account me, JsonObject b) {
        String id = str(b, "alert_id");
        Alert al = find(alerts, x -> String.valueOf(x.id).equals(id));
        SmartAlarm sa = find(smartAlarms, x -> String.valueOf(x.id).equals(id));
        Account owner = al != null ? owner(al.userId) : sa != null ? owner(sa.userId) : null;
        if (owner == null || !(names(owner.contacts, me, owner) || sa != null && names(sa.contacts, me, owner)))
            return err(404, "unknown alert_id");
        JsonObject r;
        List<Position> positions;
        List<Audio> audios;
        JsonArray contacts = owner.contacts;
        if (al != null) {
            r = tracking(al.id, owner, al.smartAlarmId != null, lastPlace(al.positions), al.startedAt, al.stoppedAt, al.active(), true);
            r.addProperty("securitas", owner.securitasActive ? "1" : "0");
            positions = al.positions;
            audios = al.audio;
        } else {
            r = tracking(sa.id, owner, true, str(sa.data, "location_string"), sa.startedAt, sa.stoppedAt, sa.active(), true);
            r.addProperty("securitas", "1".equals(str(sa.data, "securitas")) ? "1" : "0");
            positions = sa.positions;
            audios = List.of();
            if (sa.contacts.size() > 0) contacts = sa.contacts;
        }
        JsonArray c = new JsonArray(), au = new JsonArray(), loc = new JsonArray();
        for (JsonElement e : contacts) {
            if (!e.isJsonObject()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("first_name", str(e.getAsJsonObject(), "first_name"));
            o.addProperty("name", str(e.getAsJsonObject(), "name"));
            o.addProperty("mphone", phoneOf(e.getAsJsonObject()));
            c.add(o);
        }
        long lastAudio = opt(num(b, "last_audio_id")), lastLoc = opt(num(b, "last_location_id"));
        for (Audio x : audios) {
            if (x.id <= lastAudio) continue;
            JsonObject o = new JsonObject();
            o.addProperty("audio_id", x.id);
            o.addProperty("audio_url", baseUrl + "/audio/" + x.id + ".m4a");
            au.add(o);
        }
        List<Position> fresh = positions.stream().filter(p -> p.id() > lastLoc).toList();
        int n = (int) opt(num(b, "number_of_location_ids"));
        if (n > 0 && fresh.size() > n) fresh = fresh.subList(fresh.size() - n, fresh.size());
        for (Position p : fresh) {
            JsonObject o = new JsonObject();
            o.addProperty("location_id", p.id());
            o.addProperty("location_string", p.locationString());
            o.addProperty("location_lat", p.lat());
            o.addProperty("location_long", p.lng());
            o.addProperty("location_timestamp", String.valueOf(p.timestamp()));
            loc.add(o);
        }
        r.add("contact", c);
        r.add("audio", au);
        r.add("location", loc);
        return ok(r);
    }

    /** Shaped as model.Tracking (overview) or model.TrackingDetail (detail: smart_alarm as a String). */
    private static JsonObject tracking(int id, Account owner, boolean smart, String destination, long start, Long stop,
                                       boolean active, boolean detail) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(id));
        o.addProperty("name", str(owner.profile, "name"));
        o.addProperty("first_name", str(owner.profile, "first_name"));
        if (detail) o.addProperty("smart_alarm", smart ? "1" : "0"); else o.addProperty("smart_alarm", smart ? 1 : 0);
        o.addProperty("destination_string", destination);
        o.addProperty("start_timestamp", String.valueOf(start));
        o.addProperty("is_active", active ? 1 : 0);
        if (detail) {
            if (stop != null) o.addProperty("stop_timestamp", String.valueOf(stop));
            o.addProperty("mphone", owner.phone());
        }
        return o;
    }

    private boolean names(JsonArray contacts, Account me, Account owner) {
        if (owner == me) return false;
        for (JsonElement e : contacts) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            if (!str(c, "email_address").isBlank() && str(c, "email_address").trim().equalsIgnoreCase(me.email)) return true;
            if (samePhone(phoneOf(c), me.phone())) return true;
        }
        return false;
    }

    private static String lastPlace(List<Position> ps) {
        for (int i = ps.size() - 1; i >= 0; i--) if (!ps.get(i).locationString().isEmpty()) return ps.get(i).locationString();
        return "";
    }

    // ---- helpers

    private boolean trialEnded(Account a) { return System.currentTimeMillis() >= a.trialEnd; }

    private Account owner(int userId) { return find(accounts, x -> x.id == userId); }

    private Account byEmail(String email) {
        String e = email == null ? "" : email.trim();
        return e.isEmpty() ? null : find(accounts, x -> x.email.equalsIgnoreCase(e));
    }

    private Position position(JsonObject b, String timeKey) {
        Double lat = dbl(b, "location_lat"), lng = dbl(b, "location_lng");
        if (lat == null || lng == null) return null;
        Long t = num(b, timeKey);
        return new Position(nextPosition++, lat, lng, str(b, "location_string"),
                t != null ? t : System.currentTimeMillis() / 1000);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A contacts value as the app sends it: a JSON array, or a string holding one ("" = none). */
    static JsonArray contactsOf(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonArray();
        if (e.isJsonArray()) return e.getAsJsonArray();
        String s = e.getAsString().trim();
        return s.isEmpty() ? new JsonArray() : JsonParser.parseString(s).getAsJsonArray();
    }

    static String phoneOf(JsonObject c) { return !str(c, "phone").isEmpty() ? str(c, "phone") : str(c, "mphone"); }

    /** Same number when the last (up to 9) digits agree, so "+32 470 12 34 56" matches "0470123456". */
    static boolean samePhone(String a, String b) {
        String x = a == null ? "" : a.replaceAll("\\D", ""), y = b == null ? "" : b.replaceAll("\\D", "");
        if (x.length() < 6 || y.length() < 6) return !x.isEmpty() && x.equals(y);
        int n = Math.min(9, Math.min(x.length(), y.length()));
        return x.substring(x.length() - n).equals(y.substring(y.length() - n));
    }

    static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Double dbl(JsonObject o, String k) {
        try {
            return Double.valueOf(str(o, k).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long num(JsonObject o, String k) {
        Double d = dbl(o, k);
        return d == null || d.isNaN() ? null : (long) d.doubleValue();
    }

    private static long opt(Long v) { return v == null ? 0 : v; }

    static Reply ok(JsonElement json) { return new Reply(200, json); }

    static Reply err(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }
}
