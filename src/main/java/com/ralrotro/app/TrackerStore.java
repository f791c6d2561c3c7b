/*
 * Persists the app's state in one private SharedPreferences file: the own profile, a member list
 * kept as comma-separated text lines, latest and past locations, chat messages, channel switches
 * and intervals, plus an inReach outbound job queue and event log. Every method is static and
 * works by reading a stored string, parsing it, changing it and writing the whole value back with
 * apply(). Only the outbound-queue methods are synchronized, so other read-modify-write paths are
 * not serialized against each other. Members, locations, messages and history entries are matched
 * by comparing digit-only phone strings, where one string must end with the other. Location
 * history is merged under one canonical key per person, folding alias keys into it, and the sync
 * export and import build and merge JSON payloads through these same helpers.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor below prevents instances, and every method takes the
 * Context it needs to reach the preferences.
 */
final class TrackerStore {
    /**
     * Name of the single preferences file that holds every key declared below.
     */
    private static final String PREFS = "tracker";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SYNC_URL = "sync_url";
    private static final String KEY_SYNC_ENABLED = "sync_enabled";
    /**
     * Members are stored as newline-separated text lines, not JSON; parseMemberLine and
     * saveMemberConfigs define the format.
     */
    private static final String KEY_MEMBERS = "members";
    private static final String KEY_LOCATIONS = "locations";
    private static final String KEY_MESSAGES = "messages";
    /**
     * JSON object that maps a phone key to an array of points, newest first, capped per person and
     * by age in mergeHistoryArrays.
     */
    private static final String KEY_HISTORY = "location_history";
    private static final String KEY_INTERVAL = "interval_minutes";
    private static final String KEY_SELF_NAME = "self_name";
    private static final String KEY_SELF_PHONE = "self_phone";
    private static final String KEY_BT_LAST_CONNECTED = "bt_last_connected";
    private static final String KEY_SHARING_ACTIVE = "sharing_active";
    private static final String KEY_INTERNET_INTERVAL = "internet_interval_minutes";
    private static final String KEY_SMS_INTERVAL = "sms_interval_minutes";
    private static final String KEY_INTERNET_PING_ENABLED = "internet_ping_enabled";
    private static final String KEY_SMS_PING_ENABLED = "sms_ping_enabled";
    private static final String KEY_INREACH_PING_ENABLED = "inreach_ping_enabled";
    private static final String KEY_INREACH_CHANNEL_ENABLED = "inreach_channel_enabled";
    private static final String KEY_USE_INREACH = "use_inreach";
    private static final String KEY_SELF_INREACH_EMAIL = "self_inreach_email";
    private static final String KEY_INREACH_AVAILABLE = "inreach_available";
    private static final String KEY_INREACH_LAST_SEEN = "inreach_last_seen";
    private static final String KEY_INREACH_DEVICE_NAME = "inreach_device_name";
    private static final String KEY_INREACH_DEVICE_ADDRESS = "inreach_device_address";
    private static final String KEY_INREACH_INTERVAL = "inreach_interval_minutes";
    /**
     * Combined with the digits of the own phone, then suffixed with "_state", "_email" or "_time"
     * to form three keys per phone.
     */
    private static final String KEY_INREACH_PROFILE_SMS_PREFIX = "inreach_profile_sms_";
    private static final String KEY_INREACH_OUTBOUND_QUEUE = "inreach_outbound_queue";
    private static final String KEY_INREACH_LOG = "inreach_log";
    private static final String KEY_INREACH_LAST_MAIL_CHECK_ATTEMPT = "inreach_last_mail_check_attempt";
    /**
     * Wire prefixes shared with other classes; of this group, only INREACH_SMS_PREFIX is read in
     * this class, by visibleTextFromInReachEnvelope.
     */
    static final String SMS_PREFIX = "MAPMATESLOC:";
    static final String INVITE_PREFIX = "MAPMATESINVITE:";
    static final String ACCEPT_PREFIX = "MAPMATESACCEPT:";
    static final String MESSAGE_PREFIX = "MAPMATESMSG:";
    static final String RECEIPT_PREFIX = "MAPMATESRECEIPT:";
    static final String VERIFY_PREFIX = "MAPMATESVERIFY:";
    static final String CHUNK_PREFIX = "MMCH:";
    static final String RAW_CHUNK_PREFIX = "MMR:";
    static final String INREACH_SMS_PREFIX = "MM2 ";
    /**
     * Values of MemberConfig.status; only STATUS_ACCEPTED members count toward names, sync merges
     * and the inReach interval floor.
     */
    static final String STATUS_INCOMING = "incoming";
    static final String STATUS_OUTGOING = "outgoing";
    static final String STATUS_ACCEPTED = "accepted";
    /**
     * Per-mate step used by getInReachMinimumIntervalMinutes to raise the inReach interval floor
     * as accepted mates are added.
     */
    static final int INREACH_MINUTES_PER_MATE = 8;
    private static final String TAG = "MapMatesInReach";
    private static final String DEFAULT_SYNC_URL = "http://sync.tracker.example:8787";

    private static final int MAX_HISTORY_PER_PERSON = 100;
    private static final int MAX_MESSAGES = 20;
    private static final int MAX_CHAT_MESSAGES = 80;
    private static final int MAX_INREACH_OUTBOUND_JOBS = 100;
    private static final int MAX_INREACH_LOG_ENTRIES = 800;
    /**
     * 31 days in milliseconds (31 × 24 × 60 × 60 × 1000 = 2,678,400,000); history points older
     * than now minus this are dropped whenever an array is merged.
     */
    private static final long MAX_HISTORY_AGE_MS = 31L * 24L * 60L * 60L * 1000L;

    private TrackerStore() {
    }

    /**
     * Every read and write goes through this one named file in private mode; Android hands back
     * the same cached instance for the same name.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Prepends one entry and rewrites the whole log, so index 0 is always the newest and the
     * oldest entries fall off once the cap is reached. The event is cut to 80 characters and the
     * detail to 1600 by oneLine. A null context returns before anything, including logcat output,
     * happens.
     */
    static void addInReachLog(Context context, String event, String detail) {
        if (context == null) return;
        Log.i(TAG, (event == null ? "" : event) + " - " + (detail == null ? "" : detail));
        JSONArray array = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("time", System.currentTimeMillis());
            item.put("event", oneLine(event, 80));
            item.put("detail", oneLine(detail, 1600));
            array.put(item);
            // If the stored log cannot be parsed, the exception is swallowed after the new item
            // was added, so the log is rewritten with just this entry.
            JSONArray old = new JSONArray(prefs(context).getString(KEY_INREACH_LOG, "[]"));
            // The cap counts the new entry, so at most 799 older entries are carried over.
            for (int i = 0; i < old.length() && array.length() < MAX_INREACH_LOG_ENTRIES; i++) {
                array.put(old.optJSONObject(i));
            }
        } catch (Exception ignored) {
        }
        prefs(context).edit().putString(KEY_INREACH_LOG, array.toString()).apply();
    }

    /**
     * Returns entries in stored order, newest first; array slots that are not objects are skipped
     * and a parse failure yields an empty list.
     */
    static List<InReachLogEntry> getInReachLog(Context context) {
        ArrayList<InReachLogEntry> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_INREACH_LOG, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    entries.add(new InReachLogEntry(
                            item.optLong("time", 0L),
                            item.optString("event", ""),
                            item.optString("detail", "")));
                }
            }
        } catch (Exception ignored) {
        }
        return entries;
    }

    static void clearInReachLog(Context context) {
        prefs(context).edit().remove(KEY_INREACH_LOG).apply();
    }

    /**
     * Queues one job unless the address or text is blank, in which case nothing is stored. A blank
     * jobId gets a random UUID, which is not returned, so callers that need to remove or rotate
     * the job later must pass their own id. attempts starts at 0 and later feeds
     * peekInReachOutboundJob's ordering.
     */
    static synchronized void addInReachOutboundJob(Context context,
                                                   String jobId,
                                                   String recipientAddress,
                                                   String recipientPhone,
                                                   String text,
                                                   String messageId,
                                                   boolean group,
                                                   boolean userMessage) {
        if (context == null || recipientAddress == null || recipientAddress.trim().isEmpty()
                || text == null || text.trim().isEmpty()) return;
        JSONArray array = getInReachOutboundArray(context);
        JSONObject item = new JSONObject();
        try {
            item.put("jobId", jobId == null || jobId.trim().isEmpty() ? UUID.randomUUID().toString() : jobId.trim());
            item.put("recipientAddress", recipientAddress.trim());
            item.put("recipientPhone", recipientPhone == null ? "" : recipientPhone.trim());
            item.put("text", text.trim());
            item.put("messageId", messageId == null ? "" : messageId.trim());
            item.put("group", group);
            item.put("userMessage", userMessage);
            item.put("createdAt", System.currentTimeMillis());
            item.put("attempts", 0);
            JSONArray next = new JSONArray();
            if (userMessage) {
                // Manual text messages go to the front of the queue, ahead of
                // automatic jobs that are already waiting.
                next.put(item);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject old = array.optJSONObject(i);
                    if (old != null) next.put(old);
                }
            } else {
                // Automatic jobs are appended to the stored array in place, so they wait behind
                // every job already queued.
                next = array;
                next.put(item);
            }
            // Example: 100 jobs stored and an automatic job added gives 101; first = 1, so indices
            // 1 to 100 stay and the oldest front job is dropped. With a manual job, first = 0,
            // which keeps indices 0 to 99 and drops the last job.
            if (next.length() > MAX_INREACH_OUTBOUND_JOBS) {
                JSONArray trimmed = new JSONArray();
                // A manual message at the front stays; the trim drops from the other end.
                int first = userMessage ? 0 : next.length() - MAX_INREACH_OUTBOUND_JOBS;
                for (int i = first; i < first + MAX_INREACH_OUTBOUND_JOBS; i++) {
                    trimmed.put(next.optJSONObject(i));
                }
                next = trimmed;
            }
            prefs(context).edit().putString(KEY_INREACH_OUTBOUND_QUEUE, next.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Picks the job with the fewest attempts without removing it. On a tie, a user message wins
     * over an automatic job; otherwise the earlier array position wins, because the comparison is
     * strict. Example: automatic A (0 attempts) at index 0 and user B (0 attempts) at index 1
     * gives B; if B had 1 attempt, A is chosen. An empty queue gives null.
     */
    static synchronized InReachStoredOutboundJob peekInReachOutboundJob(Context context) {
        JSONArray array = getInReachOutboundArray(context);
        JSONObject best = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            if (best == null
                    || item.optInt("attempts", 0) < best.optInt("attempts", 0)
                    || (item.optInt("attempts", 0) == best.optInt("attempts", 0)
                    && item.optBoolean("userMessage", false)
                    && !best.optBoolean("userMessage", false))) {
                best = item;
            }
        }
        return best == null ? null : parseInReachOutboundJob(best);
    }

    /**
     * Counts raw array slots, including any that are not objects.
     */
    static synchronized int getInReachOutboundJobCount(Context context) {
        return getInReachOutboundArray(context).length();
    }

    /**
     * True when at least one queued job was added as a manual user message, whatever its attempt
     * count.
     */
    static synchronized boolean hasPendingUserInReachOutboundJob(Context context) {
        JSONArray array = getInReachOutboundArray(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optBoolean("userMessage", false)) return true;
        }
        return false;
    }

    /**
     * Drops every job with this id, and also any non-object slot. The queue is rewritten even when
     * nothing matched.
     */
    static synchronized void removeInReachOutboundJob(Context context, String jobId) {
        if (context == null || jobId == null || jobId.trim().isEmpty()) return;
        JSONArray array = getInReachOutboundArray(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && !jobId.equals(item.optString("jobId", ""))) next.put(item);
        }
        prefs(context).edit().putString(KEY_INREACH_OUTBOUND_QUEUE, next.toString()).apply();
    }

    /**
     * Finds the first pending user job whose visible text matches an incoming
     * inReach SMS echo, removes it from the queue and returns it. When nothing
     * matches, the candidates are written to the inReach log.
     */
    static synchronized InReachStoredOutboundJob removeMatchingInReachOutboundEcho(Context context, String incomingText) {
        if (context == null || incomingText == null || incomingText.trim().isEmpty()) return null;
        // Both the incoming text and each candidate's visible text are flattened and cut to 700
        // characters by oneLine, so long messages are compared on the same cut.
        String cleanIncoming = oneLine(incomingText, 700);
        // Keeps the part before the first " - ", so "On my way - signature" normalizes to "On my
        // way"; text without that marker is unchanged.
        String normalizedIncoming = normalizedInReachEchoText(cleanIncoming);
        JSONArray array = getInReachOutboundArray(context);
        JSONArray next = new JSONArray();
        InReachStoredOutboundJob match = null;
        StringBuilder candidates = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            boolean userMessage = item.optBoolean("userMessage", false);
            // Only user jobs can match an echo; automatic jobs are always copied to the new queue
            // untouched.
            if (userMessage) {
                String visible = visibleTextFromInReachEnvelope(item.optString("text", ""));
                if (candidates.length() > 0) candidates.append("; ");
                candidates.append(visible.isEmpty() ? "(empty visible text)" : visible);
                // Only the first matching user job is taken out; a second job with identical
                // visible text stays queued for a later echo.
                if (match == null && echoMatchesVisibleText(cleanIncoming, normalizedIncoming, visible)) {
                    match = parseInReachOutboundJob(item);
                    continue;
                }
            }
            next.put(item);
        }

        if (match != null) {
            prefs(context).edit().putString(KEY_INREACH_OUTBOUND_QUEUE, next.toString()).apply();
        } else if (array.length() > 0) {
            addInReachLog(context,
                    "Outgoing echo miss",
                    "No pending user outbound matched incoming inReach SMS echo \"" + cleanIncoming
                            + "\" normalized=\"" + normalizedIncoming + "\" candidates=" + candidates);
        }
        return match;
    }

    /**
     * Bumps attempts and stamps lastAttemptAt on the first job with this id. The array is
     * rewritten even when no id matched. A higher attempt count makes the job lose to untried jobs
     * in peekInReachOutboundJob.
     */
    static synchronized void noteInReachOutboundAttempt(Context context, String jobId) {
        if (context == null || jobId == null || jobId.trim().isEmpty()) return;
        JSONArray array = getInReachOutboundArray(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && jobId.equals(item.optString("jobId", ""))) {
                try {
                    item.put("attempts", item.optInt("attempts", 0) + 1);
                    item.put("lastAttemptAt", System.currentTimeMillis());
                } catch (JSONException ignored) {
                }
                break;
            }
        }
        prefs(context).edit().putString(KEY_INREACH_OUTBOUND_QUEUE, array.toString()).apply();
    }

    /**
     * Moves the job to the end of the array. Because peekInReachOutboundJob ranks by attempts
     * first, the new position only decides between jobs with equal attempts. Non-object slots are
     * dropped on the rewrite.
     */
    static synchronized void rotateInReachOutboundJobToBack(Context context, String jobId) {
        if (context == null || jobId == null || jobId.trim().isEmpty()) return;
        JSONArray array = getInReachOutboundArray(context);
        JSONObject found = null;
        JSONArray next = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            if (jobId.equals(item.optString("jobId", ""))) found = item;
            else next.put(item);
        }
        if (found != null) next.put(found);
        prefs(context).edit().putString(KEY_INREACH_OUTBOUND_QUEUE, next.toString()).apply();
    }

    /**
     * Missing or unparsable queue text becomes an empty array, so the next write replaces the
     * stored value with a well-formed one.
     */
    private static JSONArray getInReachOutboundArray(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_INREACH_OUTBOUND_QUEUE, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Matches when the echo equals the visible text, when the normalized echo equals it, or when
     * the echo starts with the visible text followed by a space, " -" or a newline. Example:
     * visible "On my way" matches "On my way - sent" and also "On my way home". Blank text on
     * either side never matches.
     */
    private static boolean echoMatchesVisibleText(String cleanIncoming, String normalizedIncoming, String visible) {
        String inbound = cleanIncoming == null ? "" : cleanIncoming.trim();
        String normalized = normalizedIncoming == null ? "" : normalizedIncoming.trim();
        String outbound = visible == null ? "" : visible.trim();
        if (inbound.isEmpty() || outbound.isEmpty()) return false;
        return inbound.equals(outbound)
                || normalized.equals(outbound)
                || inbound.startsWith(outbound + " ")
                || inbound.startsWith(outbound + " -")
                || inbound.startsWith(outbound + "\n");
    }

    /**
     * The marker index must be above 0; after the trim the text cannot start with a space, so any
     * " - " found at index 0 is impossible anyway.
     */
    private static String normalizedInReachEchoText(String text) {
        String value = text == null ? "" : text.trim();
        int marker = value.indexOf(" - ");
        if (marker > 0) value = value.substring(0, marker).trim();
        return value;
    }

    /**
     * Strips the optional "MM2 " prefix and then needs a body starting with "M|". Splitting into
     * at most 6 parts leaves everything after the fifth '|' in parts[5], so "M|a|b|c|d|Hi|there"
     * yields "Hi|there". Any other shape yields "", which echoMatchesVisibleText never accepts.
     */
    private static String visibleTextFromInReachEnvelope(String body) {
        String value = body == null ? "" : body.trim();
        if (value.startsWith(INREACH_SMS_PREFIX)) value = value.substring(INREACH_SMS_PREFIX.length()).trim();
        if (!value.startsWith("M|")) return "";
        String[] parts = value.split("\\|", 6);
        return parts.length >= 6 ? oneLine(parts[5], 700) : "";
    }

    /**
     * Missing fields fall back to empty strings, false or 0 instead of throwing, so damaged queue
     * entries still parse.
     */
    private static InReachStoredOutboundJob parseInReachOutboundJob(JSONObject item) {
        return new InReachStoredOutboundJob(
                item.optString("jobId", ""),
                item.optString("recipientAddress", ""),
                item.optString("recipientPhone", ""),
                item.optString("text", ""),
                item.optString("messageId", ""),
                item.optBoolean("group", false),
                item.optBoolean("userMessage", false),
                item.optInt("attempts", 0),
                item.optLong("createdAt", 0L));
    }

    /**
     * Returns the stored phone spellings of accepted members with a non-empty phone, in stored
     * line order.
     */
    static List<String> getMembers(Context context) {
        ArrayList<String> members = new ArrayList<>();
        for (MemberConfig member : getMemberConfigs(context)) {
            if (!member.phone.isEmpty() && STATUS_ACCEPTED.equals(member.status)) {
                members.add(member.phone);
            }
        }
        return members;
    }

    /**
     * The member text is reparsed on every call; lines that parseMemberLine rejects are silently
     * dropped.
     */
    static List<MemberConfig> getMemberConfigs(Context context) {
        String raw = prefs(context).getString(KEY_MEMBERS, "");
        ArrayList<MemberConfig> members = new ArrayList<>();
        // Splits on LF or CRLF, so text edited on either line-ending style parses the same.
        for (String line : raw.split("\\r?\\n")) {
            MemberConfig member = parseMemberLine(line);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Returns the first member of any status whose digits share a suffix with the given phone.
     * Example: stored "555 1234" (5551234) matches "+1 555-1234" (15551234), because the longer
     * string ends with the shorter. A phone with no digits matches nothing.
     */
    static MemberConfig getMemberConfigForPhone(Context context, String phone) {
        String incoming = digitsOnly(phone);
        for (MemberConfig member : getMemberConfigs(context)) {
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                return member;
            }
        }
        return null;
    }

    /**
     * Own phone gives the own name; otherwise the first accepted member with a suffix-matching
     * phone gives its name. Pending invites and unknown numbers fall back to the phone string as
     * passed.
     */
    static String displayNameFor(Context context, String phone, boolean isSelf) {
        if (isLocalSelf(context, phone, isSelf)) {
            return getSelfName(context);
        }
        String incoming = digitsOnly(phone);
        for (MemberConfig member : getMemberConfigs(context)) {
            String stored = digitsOnly(member.phone);
            if (STATUS_ACCEPTED.equals(member.status)
                    && !incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                return member.name;
            }
        }
        return phone;
    }

    static String getSelfName(Context context) {
        // "Me" is both the default and the stored value for a blank name, so callers never get an
        // empty name.
        String name = prefs(context).getString(KEY_SELF_NAME, "Me");
        return name == null || name.trim().isEmpty() ? "Me" : name.trim();
    }

    /**
     * A profile counts as set up only when the stored name is non-blank and not "Me" in any case,
     * and the own phone has at least five digits.
     */
    static boolean hasSelfProfile(Context context) {
        String name = prefs(context).getString(KEY_SELF_NAME, "");
        name = name == null ? "" : name.trim();
        return !name.isEmpty() && !"Me".equalsIgnoreCase(name) && looksLikePhone(getSelfPhone(context));
    }

    static boolean looksLikePhoneNumber(String phone) {
        return looksLikePhone(phone);
    }

    /**
     * A blank name is stored as "Me", which makes hasSelfProfile report false again.
     */
    static void saveSelfName(Context context, String name) {
        if (name == null) name = "";
        name = name.trim();
        prefs(context).edit()
                .putString(KEY_SELF_NAME, name.isEmpty() ? "Me" : name)
                .apply();
    }

    static String getSelfPhone(Context context) {
        String phone = prefs(context).getString(KEY_SELF_PHONE, "");
        return phone == null ? "" : phone.trim();
    }

    static String getSelfPhoneOrFallback(Context context) {
        String phone = getSelfPhone(context);
        return phone.isEmpty() ? "Me" : phone;
    }

    /**
     * The old key must be read before the new phone is stored: locations and history for self are
     * keyed by the phone, or by "Me" while none is set. apply() updates the in-memory preferences
     * at once, so the second getSelfPhoneOrFallback already sees the new phone and the migration
     * can rename the keys.
     */
    static void saveSelfPhone(Context context, String phone) {
        String oldKey = getSelfPhoneOrFallback(context);
        if (phone == null) phone = "";
        phone = phone.trim();

        prefs(context).edit()
                .putString(KEY_SELF_PHONE, phone)
                .apply();

        migrateSelfLocationKey(context, oldKey, getSelfPhoneOrFallback(context));
    }

    /**
     * Generated on first use and reused afterward; a blank stored value is treated as missing and
     * replaced with a new UUID.
     */
    static String getDeviceId(Context context) {
        SharedPreferences preferences = prefs(context);
        String existing = preferences.getString(KEY_DEVICE_ID, "");
        if (existing != null && !existing.trim().isEmpty()) return existing.trim();
        String generated = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_DEVICE_ID, generated).apply();
        return generated;
    }

    static String getSyncUrl(Context context) {
        // Stored values are ignored; the default server is always used.
        return DEFAULT_SYNC_URL;
    }

    static void saveSyncUrl(Context context, String url) {
        // The given value is ignored and the default server is stored instead.
        prefs(context).edit().putString(KEY_SYNC_URL, DEFAULT_SYNC_URL).apply();
    }

    static boolean isSyncEnabled(Context context) {
        // Sync is always enabled.
        return true;
    }

    /**
     * The enabled argument is ignored and true is always written, which matches isSyncEnabled.
     */
    static void saveSyncEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SYNC_ENABLED, true).apply();
    }

    static String getMembersText(Context context) {
        return prefs(context).getString(KEY_MEMBERS, "");
    }

    /**
     * Stored verbatim; the text is only validated when read back through parseMemberLine.
     */
    static void saveMembersText(Context context, String membersText) {
        prefs(context).edit().putString(KEY_MEMBERS, membersText).apply();
    }

    /**
     * Writes eight ", "-separated fields per member and skips members with an empty phone. Field
     * values must not contain commas, because parseMemberLine splits each line on commas and extra
     * commas would shift the later fields.
     */
    static void saveMemberConfigs(Context context, List<MemberConfig> members) {
        StringBuilder text = new StringBuilder();
        for (MemberConfig member : members) {
            if (member.phone.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(member.name)
                    .append(", ")
                    .append(member.phone)
                    .append(", ")
                    .append(member.status)
                    .append(", ")
                    .append(member.bluetoothName)
                    .append(", ")
                    .append(member.publicKey)
                    .append(", ")
                    .append(member.inreachEmail)
                    .append(", ")
                    .append(member.inreachAvailable)
                    .append(", ")
                    .append(member.inreachLastSeen);
        }
        saveMembersText(context, text.toString());
    }

    /**
     * Replaces the first entry whose digits share a suffix with the wanted phone, otherwise
     * appends. Name, phone, status, Bluetooth name and public key always come from wanted, even
     * when blank. The inReach email is kept unless wanted has one, availability is ORed, and last
     * seen takes the larger value. Example: existing seen 5000 and available, wanted seen 0 and
     * unavailable gives seen 5000 and available.
     */
    static void addOrUpdateMemberConfig(Context context, MemberConfig wanted) {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String wantedPhone = digitsOnly(wanted.phone);

        for (int i = 0; i < members.size(); i++) {
            MemberConfig existing = members.get(i);
            String existingPhone = digitsOnly(existing.phone);
            if (!wantedPhone.isEmpty() && !existingPhone.isEmpty()
                    && (wantedPhone.endsWith(existingPhone) || existingPhone.endsWith(wantedPhone))) {
                String keepInReachEmail = wanted.inreachEmail.isEmpty() ? existing.inreachEmail : wanted.inreachEmail;
                boolean keepInReachAvailable = wanted.inreachAvailable || existing.inreachAvailable;
                long keepInReachLastSeen = Math.max(wanted.inreachLastSeen, existing.inreachLastSeen);
                members.set(i, new MemberConfig(wanted.name,
                        wanted.phone,
                        wanted.status,
                        wanted.bluetoothName,
                        wanted.publicKey,
                        keepInReachEmail,
                        keepInReachAvailable,
                        keepInReachLastSeen));
                saveMemberConfigs(context, members);
                return;
            }
        }

        members.add(wanted);
        saveMemberConfigs(context, members);
    }

    static void addOutgoingInvite(Context context, String name, String phone) {
        addOutgoingInvite(context, name, phone, "");
    }

    /**
     * The Bluetooth name is passed empty, and addOrUpdateMemberConfig takes it from the new
     * config, so an existing Bluetooth name for this phone is cleared by an invite.
     */
    static void addOutgoingInvite(Context context, String name, String phone, String publicKey) {
        addOrUpdateMemberConfig(context, new MemberConfig(name, phone, STATUS_OUTGOING, "", publicKey));
    }

    static void addIncomingInvite(Context context, String name, String phone) {
        addIncomingInvite(context, name, phone, "", "");
    }

    static void addIncomingInvite(Context context, String name, String phone, String bluetoothName) {
        addIncomingInvite(context, name, phone, bluetoothName, "");
    }

    /**
     * Like the outgoing case, any stored status, Bluetooth name and key for this phone are
     * replaced by these values, and the status becomes incoming.
     */
    static void addIncomingInvite(Context context, String name, String phone,
                                  String bluetoothName, String publicKey) {
        addOrUpdateMemberConfig(context, new MemberConfig(name, phone, STATUS_INCOMING, bluetoothName, publicKey));
    }

    static void acceptMate(Context context, String name, String phone) {
        acceptMate(context, name, phone, "", "");
    }

    static void acceptMate(Context context, String name, String phone, String bluetoothName) {
        acceptMate(context, name, phone, bluetoothName, "");
    }

    /**
     * Merges first because addOrUpdateMemberConfig overwrites the Bluetooth name and key
     * unconditionally. A key is taken only when CryptoBox.hasPublicKey accepts it and the
     * Bluetooth name only when it is non-blank; otherwise the stored values are kept. The inReach
     * fields always come from the existing entry, so accepting never clears them.
     */
    static void acceptMate(Context context, String name, String phone,
                           String bluetoothName, String publicKey) {
        MemberConfig existing = getMemberConfigForPhone(context, phone);
        String mergedPublicKey = CryptoBox.hasPublicKey(publicKey)
                ? publicKey : (existing == null ? "" : existing.publicKey);
        String mergedBluetoothName = bluetoothName == null || bluetoothName.trim().isEmpty()
                ? (existing == null ? "" : existing.bluetoothName) : bluetoothName;
        String mergedInReachEmail = existing == null ? "" : existing.inreachEmail;
        boolean mergedInReachAvailable = existing != null && existing.inreachAvailable;
        long mergedInReachLastSeen = existing == null ? 0L : existing.inreachLastSeen;

        addOrUpdateMemberConfig(context, new MemberConfig(name,
                phone,
                STATUS_ACCEPTED,
                mergedBluetoothName,
                mergedPublicKey,
                mergedInReachEmail,
                mergedInReachAvailable,
                mergedInReachLastSeen));
    }

    /**
     * Updates only the first suffix-matching member and keeps its status; with no match nothing is
     * written.
     */
    static void saveBluetoothNameForMember(Context context, String phone, String bluetoothName) {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String incoming = digitsOnly(phone);
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                members.set(i, new MemberConfig(member.name,
                        member.phone,
                        member.status,
                        bluetoothName,
                        member.publicKey,
                        member.inreachEmail,
                        member.inreachAvailable,
                        member.inreachLastSeen));
                saveMemberConfigs(context, members);
                return;
            }
        }
    }

    static void savePublicKeyForMember(Context context, String phone, String publicKey) {
        // Keys that CryptoBox.hasPublicKey rejects are ignored, so a stored key is never replaced
        // by an empty or invalid one.
        if (!CryptoBox.hasPublicKey(publicKey)) return;
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String incoming = digitsOnly(phone);
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                members.set(i, new MemberConfig(member.name,
                        member.phone,
                        member.status,
                        member.bluetoothName,
                        publicKey,
                        member.inreachEmail,
                        member.inreachAvailable,
                        member.inreachLastSeen));
                saveMemberConfigs(context, members);
                return;
            }
        }
    }

    /**
     * Times are kept in a JSON object keyed by the exact digit string, not by suffix matching. "+1
     * 555 1234" and "555 1234" therefore land on different keys. A stored value that cannot be
     * parsed makes the save a no-op.
     */
    static void saveBluetoothLastConnected(Context context, String phone, long time) {
        String key = digitsOnly(phone);
        if (key.isEmpty()) return;
        try {
            JSONObject times = new JSONObject(prefs(context).getString(KEY_BT_LAST_CONNECTED, "{}"));
            times.put(key, time);
            prefs(context).edit().putString(KEY_BT_LAST_CONNECTED, times.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Looks up the same exact digit key used by saveBluetoothLastConnected; no record, no digits
     * or unparsable data all give 0.
     */
    static long getBluetoothLastConnected(Context context, String phone) {
        String key = digitsOnly(phone);
        if (key.isEmpty()) return 0L;
        try {
            JSONObject times = new JSONObject(prefs(context).getString(KEY_BT_LAST_CONNECTED, "{}"));
            return times.optLong(key, 0L);
        } catch (JSONException ignored) {
            return 0L;
        }
    }

    /**
     * Older single-interval accessors that now read and write the SMS interval.
     */
    static int getIntervalMinutes(Context context) {
        return getSmsIntervalMinutes(context);
    }

    static void saveIntervalMinutes(Context context, int minutes) {
        saveSmsIntervalMinutes(context, minutes);
    }

    static boolean isInternetPingEnabled(Context context) {
        // Internet and SMS pings default to on, while the inReach ping defaults to off.
        return prefs(context).getBoolean(KEY_INTERNET_PING_ENABLED, true);
    }

    static void saveInternetPingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_INTERNET_PING_ENABLED, enabled).apply();
    }

    static boolean isSmsPingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SMS_PING_ENABLED, true);
    }

    static void saveSmsPingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SMS_PING_ENABLED, enabled).apply();
    }

    static boolean isInReachPingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_INREACH_PING_ENABLED, false);
    }

    static void saveInReachPingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_INREACH_PING_ENABLED, enabled).apply();
    }

    /**
     * Until the channel flag has been written once, the ping flag stands in for it, so older
     * settings keep their meaning.
     */
    static boolean isInReachChannelEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(KEY_INREACH_CHANNEL_ENABLED)
                ? prefs.getBoolean(KEY_INREACH_CHANNEL_ENABLED, false)
                : prefs.getBoolean(KEY_INREACH_PING_ENABLED, false);
    }

    static void saveInReachChannelEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_INREACH_CHANNEL_ENABLED, enabled).apply();
    }

    static boolean isInReachConfigured(Context context) {
        return prefs(context).getBoolean(KEY_USE_INREACH, false);
    }

    static void saveInReachConfigured(Context context, boolean used) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_USE_INREACH, used);
        if (!used) {
            // Turning inReach off also turns off its ping channel and availability;
            // the stored device setup itself is kept.
            editor.putBoolean(KEY_INREACH_PING_ENABLED, false)
                    .putBoolean(KEY_INREACH_CHANNEL_ENABLED, false)
                    .putBoolean(KEY_INREACH_AVAILABLE, false);
        }
        editor.apply();
    }

    static String getSelfInReachEmail(Context context) {
        String email = prefs(context).getString(KEY_SELF_INREACH_EMAIL, "");
        return email == null ? "" : email.trim();
    }

    static void saveSelfInReachEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_SELF_INREACH_EMAIL, cleanEmail(email)).apply();
    }

    static String getInReachDeviceName(Context context) {
        String name = prefs(context).getString(KEY_INREACH_DEVICE_NAME, "");
        return name == null ? "" : name.trim();
    }

    static String getInReachDeviceAddress(Context context) {
        String address = prefs(context).getString(KEY_INREACH_DEVICE_ADDRESS, "");
        return address == null ? "" : address.trim();
    }

    /**
     * Name and address are trimmed and written together; null values become empty strings.
     */
    static void saveInReachDevice(Context context, String name, String address) {
        String cleanName = name == null ? "" : name.trim();
        String cleanAddress = address == null ? "" : address.trim();
        prefs(context).edit()
                .putString(KEY_INREACH_DEVICE_NAME, cleanName)
                .putString(KEY_INREACH_DEVICE_ADDRESS, cleanAddress)
                .apply();
    }

    /**
     * Forgetting the device also turns off the channel and availability, but KEY_USE_INREACH and
     * the ping flag keep their values.
     */
    static void clearInReachDevice(Context context) {
        prefs(context).edit()
                .remove(KEY_INREACH_DEVICE_NAME)
                .remove(KEY_INREACH_DEVICE_ADDRESS)
                .putBoolean(KEY_INREACH_CHANNEL_ENABLED, false)
                .putBoolean(KEY_INREACH_AVAILABLE, false)
                .apply();
    }

    static boolean isInReachAvailable(Context context) {
        return prefs(context).getBoolean(KEY_INREACH_AVAILABLE, false);
    }

    static long getInReachLastSeen(Context context) {
        return prefs(context).getLong(KEY_INREACH_LAST_SEEN, 0L);
    }

    /**
     * Only a true value stamps last seen, so the last sighting survives when the device is later
     * marked unavailable.
     */
    static void saveInReachAvailability(Context context, boolean available) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_INREACH_AVAILABLE, available);
        if (available) {
            editor.putLong(KEY_INREACH_LAST_SEEN, System.currentTimeMillis());
        }
        editor.apply();
    }

    static long getInReachLastMailCheckAttempt(Context context) {
        return prefs(context).getLong(KEY_INREACH_LAST_MAIL_CHECK_ATTEMPT, 0L);
    }

    static void saveInReachLastMailCheckAttempt(Context context, long time) {
        prefs(context).edit().putLong(KEY_INREACH_LAST_MAIL_CHECK_ATTEMPT, time).apply();
    }

    /**
     * Decides whether a profile SMS is due for the given phone. A phone with no digits never
     * qualifies.
     */
    static boolean shouldSendInReachProfileSms(Context context, String myPhone, boolean available,
                                               String email, long now, long minimumInterval) {
        String base = inReachProfileSmsKey(myPhone);
        if (base.isEmpty()) return false;
        SharedPreferences prefs = prefs(context);
        String lastState = prefs.getString(base + "_state", "");
        String currentState = available ? "on" : "off";
        String storedEmail = prefs.getString(base + "_email", "");
        long storedTime = prefs.getLong(base + "_time", 0L);
        String cleanEmail = cleanEmail(email);
        // The interval check comes first, so even a state or email change waits for it. Example:
        // interval 3600000, last send at 1000000, now 2000000 gives false whatever the state; at
        // now 5000000 the send is allowed.
        if (storedTime > 0 && now - storedTime < minimumInterval) return false;
        if (!currentState.equals(lastState)) return true;
        if (available && !cleanEmail.equals(storedEmail)) return true;
        return storedTime <= 0L || now - storedTime >= minimumInterval;
    }

    /**
     * Records what was sent and when, so the next shouldSendInReachProfileSms call compares
     * against it; the email is lowercased the same way on both sides.
     */
    static void markInReachProfileSmsSent(Context context, String myPhone, boolean available,
                                          String email, long now) {
        String base = inReachProfileSmsKey(myPhone);
        if (base.isEmpty()) return;
        prefs(context).edit()
                .putString(base + "_state", available ? "on" : "off")
                .putString(base + "_email", cleanEmail(email))
                .putLong(base + "_time", now)
                .apply();
    }

    private static String inReachProfileSmsKey(String myPhone) {
        String digits = digitsOnly(myPhone);
        return digits.isEmpty() ? "" : KEY_INREACH_PROFILE_SMS_PREFIX + digits;
    }

    static int getInternetIntervalMinutes(Context context) {
        // Floor and default are both 1 minute; the floor is applied on save and again on read.
        return Math.max(1, prefs(context).getInt(KEY_INTERNET_INTERVAL, 1));
    }

    static void saveInternetIntervalMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_INTERNET_INTERVAL, Math.max(1, minutes)).apply();
    }

    static int getSmsIntervalMinutes(Context context) {
        // The older KEY_INTERVAL value, or 30, is used only while no SMS interval is stored. The
        // result never goes below 5: a legacy 3 reads as 5, and nothing stored reads as 30.
        int defaultInterval = prefs(context).getInt(KEY_INTERVAL, 30);
        return Math.max(5, prefs(context).getInt(KEY_SMS_INTERVAL, defaultInterval));
    }

    static void saveSmsIntervalMinutes(Context context, int minutes) {
        prefs(context).edit().putInt(KEY_SMS_INTERVAL, Math.max(5, minutes)).apply();
    }

    /**
     * Each accepted mate adds INREACH_MINUTES_PER_MATE minutes to the minimum
     * inReach interval, with one mate's worth as the lower bound.
     */
    static int getInReachMinimumIntervalMinutes(Context context) {
        int accepted = 0;
        for (MemberConfig member : getMemberConfigs(context)) {
            if (STATUS_ACCEPTED.equals(member.status)) accepted++;
        }
        // Example: no accepted mates gives 8 minutes, and three accepted mates give 24.
        return Math.max(INREACH_MINUTES_PER_MATE, accepted * INREACH_MINUTES_PER_MATE);
    }

    static int getInReachIntervalMinutes(Context context) {
        int minimum = getInReachMinimumIntervalMinutes(context);
        // The floor is applied on every read, so accepting more mates raises the effective value
        // without rewriting it. Example: stored 10 with three mates reads as 24.
        return Math.max(minimum, prefs(context).getInt(KEY_INREACH_INTERVAL, minimum));
    }

    static void saveInReachIntervalMinutes(Context context, int minutes) {
        int minimum = getInReachMinimumIntervalMinutes(context);
        prefs(context).edit().putInt(KEY_INREACH_INTERVAL, Math.max(minimum, minutes)).apply();
    }

    /**
     * Replaces the first matching member's email with the trimmed, lowercased value, so an empty
     * argument clears it; with no match nothing is written.
     */
    static void saveInReachEmailForMember(Context context, String phone, String email) {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String incoming = digitsOnly(phone);
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                members.set(i, new MemberConfig(member.name,
                        member.phone,
                        member.status,
                        member.bluetoothName,
                        member.publicKey,
                        cleanEmail(email),
                        member.inreachAvailable,
                        member.inreachLastSeen));
                saveMemberConfigs(context, members);
                return;
            }
        }
    }

    static void saveInReachAvailabilityForMember(Context context, String phone, boolean available) {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String incoming = digitsOnly(phone);
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                // Becoming available stamps the current time; becoming unavailable keeps the
                // previous sighting.
                long seen = available ? System.currentTimeMillis() : member.inreachLastSeen;
                members.set(i, new MemberConfig(member.name,
                        member.phone,
                        member.status,
                        member.bluetoothName,
                        member.publicKey,
                        member.inreachEmail,
                        available,
                        seen));
                saveMemberConfigs(context, members);
                return;
            }
        }
    }

    /**
     * A member is marked ready only when available is true and the cleaned email is non-empty.
     * Readiness is stamped with updatedAt, or with now when updatedAt is 0 or less. The max with
     * the stored value means last seen never moves backward. Example: stored 9000, updatedAt 7000
     * and ready keeps 9000; not ready leaves seen at 0 but still keeps 9000.
     */
    static void saveInReachProfileForMember(Context context, String phone, String email,
                                            boolean available, long updatedAt) {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        String incoming = digitsOnly(phone);
        String cleanEmail = cleanEmail(email);
        boolean ready = available && !cleanEmail.isEmpty();
        long seen = ready ? (updatedAt > 0 ? updatedAt : System.currentTimeMillis()) : 0L;
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            String stored = digitsOnly(member.phone);
            if (!incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                long finalSeen = Math.max(member.inreachLastSeen, seen);
                members.set(i, new MemberConfig(member.name,
                        member.phone,
                        member.status,
                        member.bluetoothName,
                        member.publicKey,
                        cleanEmail,
                        ready,
                        finalSeen));
                saveMemberConfigs(context, members);
                return;
            }
        }
    }

    static boolean isSharingActive(Context context) {
        return prefs(context).getBoolean(KEY_SHARING_ACTIVE, false);
    }

    static void saveSharingActive(Context context, boolean active) {
        prefs(context).edit().putBoolean(KEY_SHARING_ACTIVE, active).apply();
    }

    /**
     * The latest-location map is keyed by the exact phone string, so a differently spelled number
     * adds a second entry; history, by contrast, is merged under the canonical key by historyWith.
     * Both values go out in one edit, so they are written together.
     */
    static void saveLocation(Context context, PersonLocation location) {
        Map<String, PersonLocation> locations = getLocations(context);
        locations.put(location.phone, location);

        JSONArray array = new JSONArray();
        for (PersonLocation value : locations.values()) {
            try {
                // Each entry is re-serialized, which refreshes its display name from the current
                // member list.
                array.put(locationJson(context, value));
            } catch (JSONException ignored) {
            }
        }

        String historyJson = historyWith(context, location).toString();

        prefs(context).edit()
                .putString(KEY_LOCATIONS, array.toString())
                .putString(KEY_HISTORY, historyJson)
                .apply();
    }

    /**
     * A LinkedHashMap keeps the stored order. The self flag is recomputed from the current own
     * phone rather than trusted. An entry missing phone, lat, lon or time throws and stops the
     * loop, and the entries read before it are returned.
     */
    static Map<String, PersonLocation> getLocations(Context context) {
        LinkedHashMap<String, PersonLocation> result = new LinkedHashMap<>();
        String raw = prefs(context).getString(KEY_LOCATIONS, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String phone = object.getString("phone");
                PersonLocation location = new PersonLocation(
                        phone,
                        object.getDouble("lat"),
                        object.getDouble("lon"),
                        object.getLong("time"),
                        isLocalSelf(context, phone, object.optBoolean("self", false)),
                        object.optString("delivery", ""),
                        object.optInt("battery", -1),
                        object.optBoolean("charging", false)
                );
                result.put(location.phone, location);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Gathers points stored under the canonical key and every alias for the same person, newest
     * first, at most 100 and no older than 31 days. Each returned point carries the phone exactly
     * as requested.
     */
    static List<PersonLocation> getLocationHistory(Context context, String phone) {
        ArrayList<PersonLocation> locations = new ArrayList<>();
        String raw = prefs(context).getString(KEY_HISTORY, "{}");

        try {
            JSONObject history = new JSONObject(raw);
            boolean selfMode = isLocalSelf(context, phone, false);
            String canonicalPhone = canonicalHistoryPhone(context, phone, selfMode);
            ArrayList<String> aliases = historyKeysFor(context, history, phone, selfMode);
            JSONArray array = combinedHistoryForKeys(context, history, canonicalPhone, aliases);
            if (array.length() == 0) {
                return locations;
            }

            // Reading has a side effect: when aliases exist or the request used a non-canonical
            // spelling, storage is rewritten with everything under the canonical key. Points
            // dropped by the age and count limits are then gone from storage too.
            if (aliases.size() > 1 || !canonicalPhone.equals(phone)) {
                removeHistoryAliases(history, aliases, canonicalPhone);
                history.put(canonicalPhone, array);
                prefs(context).edit().putString(KEY_HISTORY, history.toString()).apply();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                locations.add(new PersonLocation(
                        phone,
                        object.getDouble("lat"),
                        object.getDouble("lon"),
                        object.getLong("time"),
                        isLocalSelf(context, phone, object.optBoolean("self", false)),
                        object.optString("delivery", ""),
                        object.optInt("battery", -1),
                        object.optBoolean("charging", false)
                ));
            }
        } catch (JSONException ignored) {
        }

        return locations;
    }

    /**
     * Incoming and outgoing messages share one list and one save path; direction lives only in
     * message.outgoing.
     */
    static void saveIncomingMessage(Context context, MapMateMessage message) {
        saveMessage(context, message);
    }

    static void saveOutgoingMessage(Context context, MapMateMessage message) {
        saveMessage(context, message);
    }

    static boolean hasMessage(Context context, String id) {
        if (id == null || id.trim().isEmpty()) return false;
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                if (id.equals(array.getJSONObject(i).optString("id", ""))) return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Merges the given delivery label with the labels already stored for the
     * message with the same id, keeping every distinct route.
     */
    static String deliveryWithExisting(Context context, String id, String delivery) {
        // A blank label becomes "Unknown". Example: stored "SMS" plus "Internet" gives "SMS +
        // Internet", while stored "SMS + Internet" plus "SMS" stays unchanged.
        String value = delivery == null || delivery.trim().isEmpty() ? "Unknown" : delivery.trim();
        if (id == null || id.trim().isEmpty()) return value;
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject old = array.getJSONObject(i);
                if (id.equals(old.optString("id", ""))) {
                    return mergeDeliveryLabels(old.optString("delivery", ""), value);
                }
            }
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * Keeps a newest-first list of at most 80 messages. The saved message, merged with any stored
     * copy of the same id, always goes to index 0, so re-saving an old message moves it to the
     * top. Up to 79 other messages are kept after it.
     */
    private static void saveMessage(Context context, MapMateMessage message) {
        JSONArray next = new JSONArray();
        try {
            JSONObject incoming = messageJson(message);
            JSONArray old = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < old.length(); i++) {
                JSONObject existing = old.getJSONObject(i);
                if (message.id.equals(existing.optString("id", ""))) {
                    // A stored copy with the same id is merged instead of replaced.
                    incoming = mergeMessageJson(existing, incoming);
                } else if (next.length() < MAX_CHAT_MESSAGES) {
                    next.put(existing);
                }
            }

            JSONArray placed = new JSONArray();
            placed.put(incoming);
            for (int i = 0; i < next.length() && placed.length() < MAX_CHAT_MESSAGES; i++) {
                placed.put(next.getJSONObject(i));
            }
            next = placed;
        } catch (JSONException ignored) {
        }

        prefs(context).edit().putString(KEY_MESSAGES, next.toString()).apply();
    }

    /**
     * Field-by-field merge. The longer text wins, delivery labels are unioned, and read and group
     * are ORed. outgoing stays true only when both copies say so. Status follows statusRank, and
     * from and phone are filled only when the stored copy has them blank. Example times: old 3000
     * and new 5000 keep 3000; old 0 and new 5000 give 5000.
     */
    private static JSONObject mergeMessageJson(JSONObject existing, JSONObject incoming) throws JSONException {
        JSONObject merged = new JSONObject(existing.toString());
        String oldText = existing.optString("text", "");
        String newText = incoming.optString("text", "");
        if (newText.length() > oldText.length()) merged.put("text", newText);

        merged.put("delivery", mergeDeliveryLabels(
                existing.optString("delivery", ""),
                incoming.optString("delivery", "")));
        merged.put("read", existing.optBoolean("read", false) || incoming.optBoolean("read", false));
        merged.put("group", existing.optBoolean("group", false) || incoming.optBoolean("group", false));
        merged.put("outgoing", existing.optBoolean("outgoing", false) && incoming.optBoolean("outgoing", false));
        merged.put("status", mergeMessageStatus(existing.optString("status", ""), incoming.optString("status", "")));

        if (merged.optString("from", "").trim().isEmpty()) merged.put("from", incoming.optString("from", ""));
        if (merged.optString("phone", "").trim().isEmpty()) merged.put("phone", incoming.optString("phone", ""));

        // Keep the earliest known time.
        long oldTime = existing.optLong("time", 0L);
        long newTime = incoming.optLong("time", 0L);
        if (oldTime <= 0L || newTime < oldTime) merged.put("time", newTime);
        return merged;
    }

    /**
     * The higher rank wins; on a tie the old status stays unless it was empty. Example:
     * "delivered" then "sent" stays "delivered"; "sent" then an unknown "queued" stays "sent",
     * since unknown values rank as 2.
     */
    private static String mergeMessageStatus(String oldStatus, String newStatus) {
        String old = oldStatus == null ? "" : oldStatus.trim();
        String updated = newStatus == null ? "" : newStatus.trim();
        if (statusRank(updated) > statusRank(old)) return updated;
        return old.isEmpty() ? updated : old;
    }

    /**
     * Ordering used for merges: read 4, delivered 3, sent 2, failed 1. A blank status ranks 0, and
     * any other text ranks 2, the same as sent.
     */
    private static int statusRank(String status) {
        if ("read".equals(status)) return 4;
        if ("delivered".equals(status)) return 3;
        if ("sent".equals(status)) return 2;
        if ("failed".equals(status)) return 1;
        return status == null || status.trim().isEmpty() ? 0 : 2;
    }

    /**
     * Despite its name, returns every stored message in both directions, in stored newest-first
     * order.
     */
    static List<MapMateMessage> getIncomingMessages(Context context) {
        ArrayList<MapMateMessage> messages = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                messages.add(messageFromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
        }
        return messages;
    }

    static List<MapMateMessage> getMessagesForPhone(Context context, String phone) {
        ArrayList<MapMateMessage> filtered = new ArrayList<>();
        String target = digitsOnly(phone);
        for (MapMateMessage message : getIncomingMessages(context)) {
            String stored = digitsOnly(message.phone);
            if (!target.isEmpty() && !stored.isEmpty()
                    && (target.endsWith(stored) || stored.endsWith(target))) {
                // Inserting at index 0 reverses the newest-first storage, so one phone's
                // conversation comes back oldest first.
                filtered.add(0, message);
            }
        }
        return filtered;
    }

    /**
     * Counts only messages flagged neither outgoing nor read, across all phones.
     */
    static int getUnreadMessageCount(Context context) {
        int unread = 0;
        for (MapMateMessage message : getIncomingMessages(context)) {
            if (!message.outgoing && !message.read) unread++;
        }
        return unread;
    }

    static int getUnreadMessageCountForPhone(Context context, String phone) {
        String target = digitsOnly(phone);
        int unread = 0;
        for (MapMateMessage message : getIncomingMessages(context)) {
            String stored = digitsOnly(message.phone);
            if (!message.outgoing && !message.read && !target.isEmpty() && !stored.isEmpty()
                    && (target.endsWith(stored) || stored.endsWith(target))) {
                unread++;
            }
        }
        return unread;
    }

    /**
     * Sets read on every stored message, outgoing ones included.
     */
    static void markMessagesRead(Context context) {
        try {
            JSONArray old = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject message = old.getJSONObject(i);
                message.put("read", true);
                next.put(message);
            }
            prefs(context).edit().putString(KEY_MESSAGES, next.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Marks unread incoming messages from this phone and returns them. The returned objects were
     * built before the flag was set, so their read field still shows false. Messages from other
     * phones are copied through unchanged.
     */
    static List<MapMateMessage> markMessagesReadForPhone(Context context, String phone) {
        ArrayList<MapMateMessage> marked = new ArrayList<>();
        String target = digitsOnly(phone);
        try {
            JSONArray old = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject objectJson = old.getJSONObject(i);
                MapMateMessage message = messageFromJson(objectJson);
                String stored = digitsOnly(message.phone);
                if (!message.outgoing && !message.read && !target.isEmpty() && !stored.isEmpty()
                        && (target.endsWith(stored) || stored.endsWith(target))) {
                    objectJson.put("read", true);
                    marked.add(message);
                }
                next.put(objectJson);
            }
            prefs(context).edit().putString(KEY_MESSAGES, next.toString()).apply();
        } catch (JSONException ignored) {
        }
        return marked;
    }

    static void updateMessageStatus(Context context, String id, String status) {
        if (id == null || id.trim().isEmpty()) return;
        try {
            JSONArray old = new JSONArray(prefs(context).getString(KEY_MESSAGES, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject message = old.getJSONObject(i);
                if (id.equals(message.optString("id", ""))) {
                    // Unlike mergeMessageStatus, the new status replaces the old one without a
                    // rank comparison; "read" also sets the read flag.
                    message.put("status", status);
                    if ("read".equals(status)) message.put("read", true);
                }
                next.put(message);
            }
            prefs(context).edit().putString(KEY_MESSAGES, next.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private static JSONObject messageJson(MapMateMessage message) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", message.id);
        object.put("from", message.from);
        object.put("phone", message.phone);
        object.put("text", message.text);
        object.put("time", message.timeMillis);
        object.put("delivery", message.delivery);
        object.put("read", message.read);
        object.put("outgoing", message.outgoing);
        object.put("status", message.status);
        object.put("group", message.group);
        return object;
    }

    /**
     * Splits both values on '+', drops blanks and repeats, and keeps first-seen order. Both empty
     * gives "Unknown". Since "Unknown" is treated as an ordinary label, "Unknown" merged with
     * "SMS" gives "Unknown + SMS".
     */
    private static String mergeDeliveryLabels(String left, String right) {
        StringBuilder out = new StringBuilder();
        appendDeliveryLabel(out, left);
        appendDeliveryLabel(out, right);
        return out.length() == 0 ? "Unknown" : out.toString();
    }

    private static void appendDeliveryLabel(StringBuilder out, String value) {
        if (value == null) return;
        String[] parts = value.split("\\s*\\+\\s*");
        for (String part : parts) {
            String clean = part.trim();
            if (clean.isEmpty() || containsDeliveryLabel(out.toString(), clean)) continue;
            if (out.length() > 0) out.append(" + ");
            out.append(clean);
        }
    }

    /**
     * Exact, case-sensitive comparison, so "sms" and "SMS" count as different routes.
     */
    private static boolean containsDeliveryLabel(String value, String wanted) {
        String[] parts = value.split("\\s*\\+\\s*");
        for (String part : parts) {
            if (part.trim().equals(wanted)) return true;
        }
        return false;
    }

    /**
     * Missing fields default to delivery "SMS" and status "sent", so entries written without them
     * read back as sent SMS messages.
     */
    private static MapMateMessage messageFromJson(JSONObject object) {
        return new MapMateMessage(
                object.optString("id", ""),
                object.optString("from", ""),
                object.optString("phone", ""),
                object.optString("text", ""),
                object.optLong("time", 0L),
                object.optString("delivery", "SMS"),
                object.optBoolean("read", false),
                object.optBoolean("outgoing", false),
                object.optString("status", "sent"),
                object.optBoolean("group", false)
        );
    }

    static JSONObject exportSyncPayload(Context context) {
        // Includes locations and history.
        return exportSyncPayload(context, true);
    }

    /**
     * Exports the own profile and, when includeLocationHistory is set, the
     * stored locations and location history.
     */
    static JSONObject exportSyncPayload(Context context, boolean includeLocationHistory) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("profile", profileJson(context));
            if (includeLocationHistory) {
                JSONArray locations = new JSONArray();
                for (PersonLocation location : getLocations(context).values()) {
                    locations.put(locationJson(context, location));
                }
                payload.put("locations", locations);
                // History is copied as stored, without age or count pruning. If it cannot be
                // parsed, the exception is swallowed and the payload keeps only profile and
                // locations.
                payload.put("history", new JSONObject(prefs(context).getString(KEY_HISTORY, "{}")));
            }
        } catch (JSONException ignored) {
        }
        return payload;
    }

    /**
     * The inReach email and availability are reported only when inReach is configured. Last seen
     * and the effective interval are always included. updatedAt lets a receiver judge whether a
     * reported "unavailable" is older than its own last sighting, as mergeProfileDetails does.
     */
    private static JSONObject profileJson(Context context) throws JSONException {
        JSONObject self = new JSONObject();
        self.put("deviceId", getDeviceId(context));
        self.put("name", getSelfName(context));
        self.put("phone", getSelfPhone(context));
        self.put("bluetoothName", BluetoothIdentity.getLocalName(context));
        self.put("publicKey", CryptoBox.publicKey(context));
        boolean configured = isInReachConfigured(context);
        self.put("inreachEmail", configured ? getSelfInReachEmail(context) : "");
        self.put("inreachAvailable", configured && isInReachAvailable(context));
        self.put("inreachLastSeen", getInReachLastSeen(context));
        self.put("inreachIntervalMinutes", getInReachIntervalMinutes(context));
        self.put("updatedAt", System.currentTimeMillis());
        return self;
    }

    /**
     * Only location changes decide the result; history and profile merges never make it true. A
     * JSON error in an earlier stage skips the later stages, so a bad locations array also stops
     * the history and profile merges.
     */
    static boolean importSyncPayload(Context context, JSONObject payload) {
        boolean changed = false;
        try {
            JSONArray locations = payload.optJSONArray("locations");
            if (locations != null) changed = mergeLocations(context, locations) || changed;

            JSONObject history = payload.optJSONObject("history");
            if (history != null) mergeHistory(context, history);

            JSONObject profiles = payload.optJSONObject("profiles");
            if (profiles != null) mergeProfileDetails(context, profiles);
        } catch (JSONException ignored) {
        }
        return changed;
    }

    /**
     * Only accepted members are updated, and for each one the first profile with a suffix-matching
     * phone is used. A blank Bluetooth name or a rejected key keeps the local value. The email is
     * replaced whenever the profile has the key at all, so an explicit "" clears it. Members are
     * saved only when some field changed.
     */
    private static void mergeProfileDetails(Context context, JSONObject profiles) throws JSONException {
        ArrayList<MemberConfig> members = new ArrayList<>(getMemberConfigs(context));
        boolean changed = false;
        for (int i = 0; i < members.size(); i++) {
            MemberConfig member = members.get(i);
            if (!STATUS_ACCEPTED.equals(member.status)) continue;
            String phoneKey = digitsOnly(member.phone);
            JSONArray names = profiles.names();
            if (names == null) continue;
            for (int j = 0; j < names.length(); j++) {
                JSONObject profile = profiles.optJSONObject(names.getString(j));
                if (profile == null) continue;
                String incomingPhone = digitsOnly(profile.optString("phone", ""));
                String bluetoothName = profile.optString("bluetoothName", "");
                String publicKey = profile.optString("publicKey", "");
                boolean hasEmailKey = profile.has("inreachEmail");
                String inReachEmail = cleanEmail(profile.optString("inreachEmail", ""));
                boolean inReachAvailable = profile.optBoolean("inreachAvailable", false);
                long inReachLastSeen = profile.optLong("inreachLastSeen", 0L);
                long profileUpdatedAt = profile.optLong("updatedAt", 0L);
                if (!phoneKey.isEmpty() && !incomingPhone.isEmpty()
                        && (phoneKey.endsWith(incomingPhone) || incomingPhone.endsWith(phoneKey))) {
                    if (bluetoothName.trim().isEmpty()) bluetoothName = member.bluetoothName;
                    if (!CryptoBox.hasPublicKey(publicKey)) publicKey = member.publicKey;
                    if (!hasEmailKey) inReachEmail = member.inreachEmail;
                    long mergedLastSeen = Math.max(member.inreachLastSeen, inReachLastSeen);
                    // The local availability is kept when the profile has an e-mail and
                    // is either available, undated or older than the last sighting.
                    boolean keepLocalAvailability = !inReachEmail.isEmpty()
                            && (inReachAvailable || profileUpdatedAt <= 0
                            || profileUpdatedAt < member.inreachLastSeen);
                    inReachAvailable = (inReachAvailable || (member.inreachAvailable && keepLocalAvailability))
                            && !inReachEmail.isEmpty();
                    if (!bluetoothName.equals(member.bluetoothName)
                            || !publicKey.equals(member.publicKey)
                            || !inReachEmail.equals(member.inreachEmail)
                            || inReachAvailable != member.inreachAvailable
                            || mergedLastSeen != member.inreachLastSeen) {
                        members.set(i, new MemberConfig(member.name, member.phone, member.status,
                                bluetoothName, publicKey, inReachEmail, inReachAvailable,
                                mergedLastSeen));
                        changed = true;
                    }
                    break;
                }
            }
        }
        if (changed) saveMemberConfigs(context, members);
    }

    /**
     * Only accepted members or self are merged, each against a suffix-matched local key. A remote
     * point replaces the local one when its time is equal or newer, and the entry is then stored
     * under the remote spelling. A malformed remote entry throws before the write at the end, so
     * nothing from that call is stored.
     */
    private static boolean mergeLocations(Context context, JSONArray array) throws JSONException {
        Map<String, PersonLocation> locations = getLocations(context);
        boolean changed = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String phone = object.getString("phone");
            boolean self = isLocalSelf(context, phone, object.optBoolean("self", false));
            PersonLocation remote = new PersonLocation(
                    phone,
                    object.getDouble("lat"),
                    object.getDouble("lon"),
                    object.getLong("time"),
                    self,
                    object.optString("delivery", ""),
                    object.optInt("battery", -1),
                    object.optBoolean("charging", false)
            );
            if (!isAcceptedOrSelf(context, remote.phone, remote.isSelf)) continue;
            String localKey = matchingLocationKey(locations, remote.phone);
            PersonLocation local = localKey == null ? null : locations.get(localKey);
            if (local == null || remote.timeMillis >= local.timeMillis) {
                if (localKey != null && !localKey.equals(remote.phone)) locations.remove(localKey);
                // Counts as a change only for a new person, a different time, or a move of more
                // than 0.000001 degrees on either axis. An equal-time point with a tiny shift is
                // stored but not reported.
                changed = changed || local == null || remote.timeMillis != local.timeMillis
                        || Math.abs(remote.latitude - local.latitude) > 0.000001
                        || Math.abs(remote.longitude - local.longitude) > 0.000001;
                locations.put(remote.phone, remote);
            }
        }

        JSONArray next = new JSONArray();
        for (PersonLocation location : locations.values()) {
            next.put(locationJson(context, location));
        }
        prefs(context).edit().putString(KEY_LOCATIONS, next.toString()).apply();
        return changed;
    }

    /**
     * Exact key first, then the first key in map order whose digits share a suffix; a phone
     * without digits only matches exactly.
     */
    private static String matchingLocationKey(Map<String, PersonLocation> locations, String phone) {
        if (locations.containsKey(phone)) return phone;
        String target = digitsOnly(phone);
        if (target.isEmpty()) return null;
        for (String key : locations.keySet()) {
            String stored = digitsOnly(key);
            if (!stored.isEmpty() && (target.endsWith(stored) || stored.endsWith(target))) {
                return key;
            }
        }
        return null;
    }

    /**
     * For each remote key that is self or an accepted member, local aliases are folded into the
     * canonical key and merged with the remote array. The result is written once at the end, so an
     * exception discards the whole merge.
     */
    private static void mergeHistory(Context context, JSONObject remoteHistory) throws JSONException {
        JSONObject localHistory = new JSONObject(prefs(context).getString(KEY_HISTORY, "{}"));
        JSONArray names = remoteHistory.names();
        if (names == null) return;

        for (int i = 0; i < names.length(); i++) {
            String phone = names.getString(i);
            boolean selfEntry = isLocalSelf(context, phone, false);
            if (!isAcceptedOrSelf(context, phone, selfEntry)) continue;

            String canonicalPhone = canonicalHistoryPhone(context, phone, selfEntry);
            ArrayList<String> aliases = historyKeysFor(context, localHistory, phone, selfEntry);
            JSONArray local = combinedHistoryForKeys(context, localHistory, canonicalPhone, aliases);
            JSONArray remote = remoteHistory.optJSONArray(phone);
            JSONArray merged = mergeHistoryArrays(context, canonicalPhone, local, remote);
            removeHistoryAliases(localHistory, aliases, canonicalPhone);
            localHistory.put(canonicalPhone, merged);
        }

        prefs(context).edit().putString(KEY_HISTORY, localHistory.toString()).apply();
    }

    /**
     * Self is checked first, so the own number passes even though it is never in the member list.
     */
    private static boolean isAcceptedOrSelf(Context context, String phone, boolean self) {
        if (isLocalSelf(context, phone, self)) return true;
        String incoming = digitsOnly(phone);
        for (MemberConfig member : getMemberConfigs(context)) {
            String stored = digitsOnly(member.phone);
            if (STATUS_ACCEPTED.equals(member.status)
                    && !incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the key history is stored under. That is the own phone for self, or the passed value
     * while none is set; for an accepted member it is the member's stored spelling; otherwise the
     * phone as given. Example: "+1 555-1234" with accepted member "5551234" gives "5551234".
     */
    private static String canonicalHistoryPhone(Context context, String phone, boolean self) {
        if (isLocalSelf(context, phone, self)) {
            String selfPhone = getSelfPhone(context);
            return selfPhone.isEmpty() ? phone : selfPhone;
        }

        String incoming = digitsOnly(phone);
        for (MemberConfig member : getMemberConfigs(context)) {
            String stored = digitsOnly(member.phone);
            if (STATUS_ACCEPTED.equals(member.status)
                    && !incoming.isEmpty() && !stored.isEmpty()
                    && (incoming.endsWith(stored) || stored.endsWith(incoming))) {
                return member.phone;
            }
        }
        return phone;
    }

    /**
     * The canonical key is added first and the given phone second, before any matching stored
     * keys. That order matters, because addHistoryItems keeps the first point seen for each
     * timestamp.
     */
    private static ArrayList<String> historyKeysFor(Context context, JSONObject history,
                                                    String phone, boolean self) throws JSONException {
        ArrayList<String> keys = new ArrayList<>();
        addUnique(keys, canonicalHistoryPhone(context, phone, self));
        addUnique(keys, phone);

        JSONArray names = history.names();
        if (names == null) return keys;
        for (int i = 0; i < names.length(); i++) {
            String key = names.getString(i);
            if (sameHistoryPerson(context, key, phone, self)) {
                addUnique(keys, key);
            }
        }
        return keys;
    }

    /**
     * Same person when the keys are equal, when both resolve to self, or when their digits share a
     * suffix. The stored key is tested for self with a false flag, so a stored "Me" key matches
     * only by equality.
     */
    private static boolean sameHistoryPerson(Context context, String storedKey,
                                             String incomingPhone, boolean incomingSelf) {
        if (storedKey.equals(incomingPhone)) return true;
        if (isLocalSelf(context, storedKey, false) && isLocalSelf(context, incomingPhone, incomingSelf)) {
            return true;
        }

        String left = digitsOnly(storedKey);
        String right = digitsOnly(incomingPhone);
        return !left.isEmpty() && !right.isEmpty()
                && (left.endsWith(right) || right.endsWith(left));
    }

    /**
     * Keeps insertion order and ignores null, empty and repeated keys.
     */
    private static void addUnique(ArrayList<String> keys, String key) {
        if (key == null || key.isEmpty()) return;
        for (String existing : keys) {
            if (existing.equals(key)) return;
        }
        keys.add(key);
    }

    /**
     * Folds each key's array in one at a time; every fold re-sorts and re-trims, so the result is
     * already limited to 100 recent points.
     */
    private static JSONArray combinedHistoryForKeys(Context context, JSONObject history,
                                                    String canonicalPhone,
                                                    ArrayList<String> keys) throws JSONException {
        JSONArray result = new JSONArray();
        for (String key : keys) {
            result = mergeHistoryArrays(context, canonicalPhone, result, history.optJSONArray(key));
        }
        return result;
    }

    /**
     * Deletes every alias except the canonical key; the caller then puts the combined array under
     * that key.
     */
    private static void removeHistoryAliases(JSONObject history, ArrayList<String> keys,
                                             String canonicalPhone) {
        for (String key : keys) {
            if (!key.equals(canonicalPhone)) history.remove(key);
        }
    }

    /**
     * Pools both arrays, sorts by time descending with a simple exchange sort, then keeps up to
     * 100 points from the last 31 days. Example: 150 points with 120 recent keeps the newest 100.
     * On equal timestamps the local point wins, because it is added first.
     */
    private static JSONArray mergeHistoryArrays(Context context, String phone,
                                                JSONArray local, JSONArray remote) throws JSONException {
        ArrayList<JSONObject> allItems = new ArrayList<>();
        addHistoryItems(context, phone, allItems, local);
        addHistoryItems(context, phone, allItems, remote);

        for (int i = 0; i < allItems.size(); i++) {
            for (int j = i + 1; j < allItems.size(); j++) {
                if (allItems.get(j).optLong("time") > allItems.get(i).optLong("time")) {
                    JSONObject tmp = allItems.get(i);
                    allItems.set(i, allItems.get(j));
                    allItems.set(j, tmp);
                }
            }
        }

        JSONArray merged = new JSONArray();
        long oldest = System.currentTimeMillis() - MAX_HISTORY_AGE_MS;
        for (int i = 0; i < allItems.size() && merged.length() < MAX_HISTORY_PER_PERSON; i++) {
            JSONObject item = allItems.get(i);
            if (item.optLong("time") >= oldest) {
                merged.put(item);
            }
        }

        return merged;
    }

    /**
     * Rewrites each point's self flag in place, using the history key's phone. Points are
     * deduplicated by exact millisecond time only, so two different positions with the same time
     * collapse to the first one seen.
     */
    private static void addHistoryItems(Context context, String phone,
                                        ArrayList<JSONObject> allItems,
                                        JSONArray array) throws JSONException {
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            item.put("self", isLocalSelf(context, phone, item.optBoolean("self", false)));

            long time = item.optLong("time");
            boolean duplicate = false;
            for (JSONObject added : allItems) {
                if (added.optLong("time") == time) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                allItems.add(item);
            }
        }
    }

    /**
     * Builds, but does not save, the updated history; saveLocation writes it. The new point goes
     * first, so it wins over a stored point with the same time. Stored history that cannot be
     * parsed is replaced by an empty object.
     */
    private static JSONObject historyWith(Context context, PersonLocation location) {
        JSONObject history;
        try {
            history = new JSONObject(prefs(context).getString(KEY_HISTORY, "{}"));
        } catch (JSONException ignored) {
            history = new JSONObject();
        }

        String canonicalPhone = canonicalHistoryPhone(context, location.phone, location.isSelf);
        JSONArray oldArray = new JSONArray();
        JSONObject newObject = new JSONObject();
        try {
            newObject.put("lat", location.latitude);
            newObject.put("lon", location.longitude);
            newObject.put("time", location.timeMillis);
            newObject.put("self", location.isSelf);
            if (!location.delivery.isEmpty()) {
                newObject.put("delivery", location.delivery);
            }
            if (location.batteryPercent >= 0) {
                newObject.put("battery", location.batteryPercent);
                newObject.put("charging", location.batteryCharging);
            }
            oldArray.put(newObject);

            ArrayList<String> aliases = historyKeysFor(context, history, location.phone, location.isSelf);
            JSONArray keptOld = combinedHistoryForKeys(context, history, canonicalPhone, aliases);
            JSONArray merged = mergeHistoryArrays(context, canonicalPhone, oldArray, keptOld);
            removeHistoryAliases(history, aliases, canonicalPhone);
            history.put(canonicalPhone, merged);
        } catch (JSONException ignored) {
        }
        return history;
    }

    /**
     * Display name and, for self only, the device id are added for sync receivers. Delivery is
     * omitted when empty, and battery and charging only when the percentage is 0 or more.
     */
    private static JSONObject locationJson(Context context, PersonLocation location) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("phone", location.phone);
        object.put("name", displayNameFor(context, location.phone, location.isSelf));
        if (location.isSelf) object.put("deviceId", getDeviceId(context));
        object.put("lat", location.latitude);
        object.put("lon", location.longitude);
        object.put("time", location.timeMillis);
        object.put("self", location.isSelf);
        if (!location.delivery.isEmpty()) {
            object.put("delivery", location.delivery);
        }
        if (location.batteryPercent >= 0) {
            object.put("battery", location.batteryPercent);
            object.put("charging", location.batteryCharging);
        }
        return object;
    }

    /**
     * False whenever no own phone is set, since empty digit strings never match.
     */
    private static boolean isSelfPhone(Context context, String phone) {
        String selfPhone = digitsOnly(getSelfPhone(context));
        String incomingPhone = digitsOnly(phone);
        return !selfPhone.isEmpty() && !incomingPhone.isEmpty()
                && (incomingPhone.endsWith(selfPhone) || selfPhone.endsWith(incomingPhone));
    }

    /**
     * Besides a real phone match, an entry stored under the "Me" placeholder counts as self, but
     * only while no own phone is set and the entry was flagged self.
     */
    private static boolean isLocalSelf(Context context, String phone, boolean storedSelf) {
        if (isSelfPhone(context, phone)) return true;
        return storedSelf && "Me".equals(phone) && getSelfPhone(context).isEmpty();
    }

    /**
     * Renames the self location and history from oldKey to newKey, such as "Me" to the newly
     * entered phone, and marks every moved history point as self. Re-serializing also refreshes
     * names for all locations. Equal keys make this a no-op.
     */
    private static void migrateSelfLocationKey(Context context, String oldKey, String newKey) {
        if (oldKey.equals(newKey)) return;

        Map<String, PersonLocation> locations = getLocations(context);
        PersonLocation self = locations.remove(oldKey);
        if (self != null) {
            locations.put(newKey, new PersonLocation(
                    newKey,
                    self.latitude,
                    self.longitude,
                    self.timeMillis,
                    true,
                    self.delivery
            ));
        }

        JSONArray locationsArray = new JSONArray();
        for (PersonLocation location : locations.values()) {
            try {
                locationsArray.put(locationJson(context, location));
            } catch (JSONException ignored) {
            }
        }

        JSONObject historyObject;
        try {
            historyObject = new JSONObject(prefs(context).getString(KEY_HISTORY, "{}"));
            JSONArray oldArray = historyObject.optJSONArray(oldKey);
            if (oldArray != null) {
                for (int i = 0; i < oldArray.length(); i++) {
                    JSONObject object = oldArray.getJSONObject(i);
                    object.put("self", true);
                }
                historyObject.remove(oldKey);
                historyObject.put(newKey, oldArray);
            }
        } catch (JSONException ignored) {
            historyObject = new JSONObject();
        }

        prefs(context).edit()
                .putString(KEY_LOCATIONS, locationsArray.toString())
                .putString(KEY_HISTORY, historyObject.toString())
                .apply();
    }

    /**
     * Parses one member line. When a ',', ':' or '=' sits inside the line and a comma split gives
     * three or more fields, those fields are read as name, phone, status, then optional Bluetooth
     * name, key, email, availability and last seen. Otherwise the line is split at that separator,
     * and whichever side has at least five digits becomes the phone, with status accepted.
     * Example: "Alice: 5551234" gives name Alice and phone 5551234.
     */
    private static MemberConfig parseMemberLine(String line) {
        String value = line.trim();
        if (value.isEmpty()) return null;

        String[] separators = new String[]{",", ":", "="};
        for (String separator : separators) {
            int index = value.indexOf(separator);
            if (index > 0 && index < value.length() - 1) {
                String[] fields = value.split("\\s*,\\s*");
                if (fields.length >= 3) {
                    String bluetoothName = fields.length >= 4 ? fields[3] : "";
                    String publicKey = fields.length >= 5 ? fields[4] : "";
                    String inReachEmail = fields.length >= 6 ? fields[5] : "";
                    boolean inReachAvailable = fields.length >= 7 && Boolean.parseBoolean(fields[6]);
                    long inReachLastSeen = 0L;
                    if (fields.length >= 8) {
                        try {
                            // A last-seen field that is not a number leaves 0 instead of rejecting
                            // the member.
                            inReachLastSeen = Long.parseLong(fields[7]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    return new MemberConfig(fields[0], fields[1], fields[2], bluetoothName,
                            publicKey, inReachEmail, inReachAvailable, inReachLastSeen);
                }

                String left = value.substring(0, index).trim();
                String right = value.substring(index + 1).trim();
                if (looksLikePhone(left)) {
                    return new MemberConfig(right, left, STATUS_ACCEPTED);
                }
                return new MemberConfig(left, right, STATUS_ACCEPTED);
            }
        }

        // A bare number with at least five digits becomes a member named by its own number; any
        // other line without a usable separator is dropped.
        if (looksLikePhone(value)) {
            return new MemberConfig(value, value, STATUS_ACCEPTED);
        }
        return null;
    }

    /**
     * Counts digits anywhere in the text, so "Room 12345" also looks like a phone.
     */
    private static boolean looksLikePhone(String value) {
        return digitsOnly(value).length() >= 5;
    }

    /**
     * Keeps only ASCII 0 to 9; the value must not be null, since its length is read directly.
     */
    private static String digitsOnly(String value) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Emails are trimmed and lowercased with a fixed locale, so stored and compared values agree.
     */
    private static String cleanEmail(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * Turns CR, LF and tab into spaces and collapses space runs. Over-long text is cut to max − 1
     * characters plus "...", so the result can be two characters longer than max: 100 characters
     * with max 80 become 79 + 3 = 82. A max of 0 or less disables the cut.
     */
    private static String oneLine(String value, int max) {
        String text = value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        while (text.contains("  ")) text = text.replace("  ", " ");
        if (max > 0 && text.length() > max) {
            return text.substring(0, Math.max(0, max - 1)) + "...";
        }
        return text;
    }
}
