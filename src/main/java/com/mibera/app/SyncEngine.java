/*
 * Talks to the calendar server over HTTPS and mirrors its data into the local Store that the
 * widget reads. request sends one JSON call and saves any Set-Cookie values through the
 * main-thread CookieManager. sync refreshes the phone calendar cache, checks the signed-in owner,
 * uploads or removes the shared phone calendar and writes a fresh snapshot. quickAdd, complete and
 * processQueued send task changes and then call sync. Store.generation works as a token: sync
 * captures it first and skips its writes when it has changed, and Store.class locks guard each
 * read-modify-write of stored state.
 */
package com.mibera.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncEngine {
    /**
     * Single-threaded executor exposed publicly; tasks submitted to it run one at a time in
     * submission order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Redirects and automatic retries are off, so a redirect reaches request as a non-success
     * response (sync treats 302 as signed out) and a failed connection is not sent again;
     * callTimeout caps the whole call at 25 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false).build();

    /**
     * Sends one call and returns its JSON object body. The path must start with /api/ and contain
     * no '..', or an IOException is thrown before any network use. A non-2xx response throws
     * HttpFailure with its status, and a 2xx without a JSON content type or body throws
     * HttpFailure(401), so callers treat it like a lost session. It blocks on the network and
     * waits for a main-thread post, so it must not run on the main thread.
     */
    public static JSONObject request(String path, String method, JSONObject body, String cookie) throws Exception {
        if (!path.startsWith("/api/") || path.contains("..")) throw new IOException("Invalid calendar request.");
        if (!URI.create("https://calendar.example").getScheme().equals("https")) {
            throw new IOException("An HTTPS connection is required.");
        }
        Request.Builder builder = new Request.Builder().url("https://calendar.example" + path)
                .header("Accept", "application/json").header("Origin", "https://calendar.example");
        // A null or empty cookie sends no Cookie header at all.
        if (cookie != null && !cookie.isEmpty()) builder.header("Cookie", cookie);
        // A null body gives a bodiless request, which GET needs; OkHttp rejects a body on GET and
        // requires one for POST, PUT and PATCH.
        builder.method(method, body == null ? null : RequestBody.create(
                body.toString().getBytes(StandardCharsets.UTF_8), MediaType.get("application/json")));
        try (Response response = HTTP.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                String message = null;
                // Only the Google sign-in endpoints return a user-facing error message.
                if ((path.equals("/api/auth/sign-in/google-native") || path.equals("/api/auth/link/google-native"))
                        && response.body() != null) {
                    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
                         InputStream input = response.body().byteStream()) {
                        byte[] buffer = new byte[1024];
                        int read;
                        // Reads at most 16,000 bytes, stopping at the first chunk that would go
                        // over: after 15 full chunks (15,360 bytes) the next 1,024 would make
                        // 16,384, so the loop ends and a truncated body usually fails to parse.
                        while ((read = input.read(buffer)) != -1 && output.size() + read <= 16_000) {
                            output.write(buffer, 0, read);
                        }
                        // optString gives an empty string when the field is missing; a read or
                        // parse failure is swallowed and leaves message null.
                        message = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).optString("message");
                    } catch (Exception ignored) { }
                    // Empty messages and those over 400 characters are dropped, so HttpFailure
                    // falls back to its generic text with the status code.
                    if (message != null && (message.isEmpty() || message.length() > 400)) message = null;
                }
                throw new HttpFailure(response.code(), message);
            }
            List<String> cookies = response.headers("Set-Cookie");
            if (!cookies.isEmpty()) {
                // CookieManager has to be used on the main thread; wait until every cookie is stored.
                CountDownLatch saved = new CountDownLatch(cookies.size());
                // Set to false by any callback that reports a rejected cookie; the latch counts
                // one callback per cookie.
                AtomicBoolean ok = new AtomicBoolean(true);
                new Handler(Looper.getMainLooper()).post(() -> {
                    CookieManager manager = CookieManager.getInstance();
                    manager.setAcceptCookie(true);
                    for (String value : cookies) manager.setCookie("https://calendar.example", value, accepted -> {
                        if (!accepted) ok.set(false);
                        saved.countDown();
                    });
                });
                // Waits up to 5 seconds, and a timeout or any rejected cookie fails the call even
                // though the server already succeeded. On the main thread the posted block could
                // not run until this wait ended, so it would always time out.
                if (!saved.await(5, TimeUnit.SECONDS) || !ok.get()) {
                    throw new IOException("Could not save the account session. Try signing in again.");
                }
                // Writes the stored cookies to persistent storage once all callbacks have
                // reported.
                CookieManager.getInstance().flush();
            }
            // The empty default makes a missing Content-Type header fail the startsWith test.
            if (!response.header("Content-Type", "").startsWith("application/json") || response.body() == null) {
                throw new HttpFailure(401);
            }
            try (InputStream input = response.body().byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The 8,000,000-byte cap is checked after each write, so at most one 8 KB
                    // buffer past it is read before the exception.
                    if (output.size() > 8_000_000) throw new IOException("Open the app to view this large workspace.");
                }
                // The body must be a JSON object; a top-level array makes the JSONObject
                // constructor throw.
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        }
    }

    /**
     * Searches items first, then task_items, so a match in items wins when both hold the id;
     * returns null when neither has it.
     */
    public static JSONObject findSnapshot(JSONObject state, String id) {
        JSONObject found = find(state.optJSONArray("items"), id);
        return found != null ? found : find(state.optJSONArray("task_items"), id);
    }

    /**
     * Adds a task with AI turned off and empty instructions.
     */
    public static JSONObject quickAdd(Context context, String text, String siteDate, String id, String cookie)
            throws Exception {
        return quickAdd(context, text, siteDate, id, cookie, false, "");
    }

    /**
     * Creates a task from free text with three server calls: confirm that the session owner equals
     * the stored owner, let the server parse the text with the device time zone and optional
     * default date, then create the task under the caller's id. Any parse warning aborts with the
     * first warning as the message. The sync result afterwards is ignored, so the created task is
     * returned even when that refresh fails.
     */
    public static JSONObject quickAdd(Context context, String text, String siteDate, String id, String cookie,
                                      boolean aiEnabled, String aiInstructions) throws Exception {
        String currentOwner = Store.read(context).optString("ownerId");
        // An empty stored ownerId means no local account, so nothing is sent.
        if (currentOwner.isEmpty()) throw new IOException("Sign in to CalTik before adding tasks.");
        JSONObject session = request("/api/session", "GET", null, cookie);
        if (!session.getString("ownerId").equals(currentOwner)) {
            throw new IOException("Your account changed. Reopen the widget and try again.");
        }
        JSONObject parsed = request("/api/capture/parse", "POST", new JSONObject()
                .put("text", text).put("timezone", CalendarReader.zone(context).getId())
                .put("default_date", siteDate == null ? JSONObject.NULL : siteDate), cookie);
        if (parsed.optJSONArray("warnings") != null && parsed.getJSONArray("warnings").length() > 0) {
            throw new IOException(parsed.getJSONArray("warnings").getString(0) + " Use a simpler title or add it in the app.");
        }
        JSONObject task = parsed.getJSONObject("task");
        task.put("id", id).put("kind", "task").put("ai_enabled", aiEnabled)
                .put("ai_instructions", aiEnabled ? aiInstructions : "");
        JSONObject created = request("/api/tasks", "POST", task, cookie);
        sync(context, cookie);
        return created;
    }

    /**
     * Reads phone events from 31 days before to 60 days after today in the app's zone and stores
     * them as phone_items unless the calendar_read_failed flag is set. The events are returned in
     * both cases, and a failed store write is swallowed.
     */
    public static JSONArray updatePhoneCache(Context context) {
        LocalDate today = LocalDate.now(CalendarReader.zone(context));
        JSONArray phone = CalendarReader.events(context, today.minusDays(31), today.plusDays(60));
        if (!Store.prefs(context).getBoolean("calendar_read_failed", false)) {
            // Holding Store.class keeps this read-modify-write from interleaving with other
            // writers that take the same lock.
            synchronized (Store.class) {
                try {
                    JSONObject state = Store.read(context);
                    state.put("phone_items", phone);
                    Store.write(context, state);
                } catch (Exception ignored) { }
            }
        }
        return phone;
    }

    /**
     * Refreshes stored state from the server and returns true only when a new snapshot was
     * written. In order, it caches phone events, fetches the session, clears cloud data on an
     * owner change, uploads or deletes the shared phone calendar, then fetches and stores the
     * snapshot for the same window as the phone cache. Failures become a status line, not an
     * exception, and synchronized keeps two syncs from overlapping.
     */
    public synchronized static boolean sync(Context context, String cookie) {
        Context app = context.getApplicationContext();
        // Compared with Store.generation before each stored change; any change in between makes
        // this run return false without writing.
        long token = Store.generation();
        try {
            JSONArray phone = updatePhoneCache(app);
            ZoneId zone = CalendarReader.zone(app);
            LocalDate today = LocalDate.now(zone);
            JSONObject session = request("/api/session", "GET", null, cookie);
            JSONObject previous = Store.read(app);
            String owner = session.getString("ownerId");
            synchronized (Store.class) {
                if (token != Store.generation()) return false;
                // Uses last_owner when ownerId is missing from the stored state.
                String previousOwner = previous.optString("ownerId", previous.optString("last_owner"));
                if (!previousOwner.isEmpty() && !previousOwner.equals(owner)) {
                    // A different account is signed in, so the old owner's cloud data is dropped,
                    // the token is re-read so this run's own clear does not discard it, and
                    // calendar sharing is turned off.
                    Store.clearCloud(app);
                    token = Store.generation();
                    Store.prefs(app).edit().putBoolean("share_calendars", false).remove("cloud_calendar_id").apply();
                }
            }
            // Thrown after the phone cache step, which skipped its write in this case; the generic
            // handler below turns it into the offline status.
            if (Store.prefs(app).getBoolean("calendar_read_failed", false)) {
                throw new IOException("Phone calendars are temporarily unavailable.");
            }
            // Uploads the phone events as ICS when sharing is on and calendars are selected;
            // otherwise a previously uploaded calendar is deleted on the server.
            if (Store.prefs(app).getBoolean("share_calendars", false) && !Store.selected(app).isEmpty()) {
                JSONObject cloud = request("/api/calendars/android", "PUT", new JSONObject()
                        .put("device_id", Store.deviceId(app)).put("name", "Android calendars")
                        .put("content", CalendarReader.ics(phone)), cookie);
                // The stored id is what tells later runs that a server copy exists and must be
                // deleted when sharing stops.
                Store.prefs(app).edit().putString("cloud_calendar_id", cloud.getString("id")).apply();
            } else if (Store.prefs(app).contains("cloud_calendar_id")) {
                request("/api/calendars/android", "DELETE", new JSONObject().put("device_id", Store.deviceId(app)), cookie);
                Store.prefs(app).edit().remove("cloud_calendar_id").apply();
            }
            // LocalDate prints as yyyy-MM-dd, and the zone id is URL-encoded because ids such as
            // Europe/Paris contain a slash.
            String path = "/api/android/snapshot?from=" + today.minusDays(31) + "&to=" + today.plusDays(60)
                    + "&zone=" + URLEncoder.encode(zone.getId(), StandardCharsets.UTF_8.name());
            JSONObject snapshot = request(path, "GET", null, cookie);
            // A reply without ownerId or items is treated as signed out.
            if (!snapshot.has("ownerId") || !snapshot.has("items")) throw new IOException("Sign in to CalTik.");
            synchronized (Store.class) {
                // Stored only when no generation change happened and the snapshot's owner equals
                // the session owner fetched earlier.
                if (token != Store.generation() || !owner.equals(snapshot.getString("ownerId"))) return false;
                JSONObject current = Store.read(app);
                // The server snapshot replaces stored state wholesale, so local-only fields are
                // carried over: phone_items always, web_workspace and pending widget_actions only
                // while the stored owner is this owner.
                snapshot.put("phone_items", current.optJSONArray("phone_items"));
                if (current.optString("ownerId").equals(owner) && current.has("web_workspace")) {
                    snapshot.put("web_workspace", current.getJSONObject("web_workspace"));
                }
                if (current.optString("ownerId").equals(snapshot.getString("ownerId")) && current.has("widget_actions")) {
                    snapshot.put("widget_actions", current.getJSONArray("widget_actions"));
                }
                Store.write(app, snapshot);
            }
            // An empty status clears any earlier message; a truncated snapshot keeps a hint to
            // open the app.
            Store.status(app, snapshot.optBoolean("truncated") ? "Open the app for the rest of this large list." : "");
            Store.prefs(app).edit().putLong("last_sync", System.currentTimeMillis()).apply();
            return true;
        } catch (HttpFailure e) {
            // A stale run leaves the status alone.
            if (token != Store.generation()) return false;
            // 401, 403 and 302 (a redirect, never followed) mean the session is gone, so cloud
            // data is cleared and sign-in is requested; other statuses keep saved data.
            String message = e.status == 401 || e.status == 403 || e.status == 302
                    ? "Sign in to refresh CalTik tasks." : "Could not refresh. Saved plans are shown.";
            if (e.status == 401 || e.status == 403 || e.status == 302) Store.clearCloud(app);
            Store.status(app, message);
            return false;
        } catch (Exception ignored) {
            if (token != Store.generation()) return false;
            Store.status(app, "Offline \u00b7 showing saved plans.");
            return false;
        }
    }

    /**
     * Replays widget completions in queue order. An action is dropped unsent when the owner
     * differs, the task is missing or external, or its revision has moved on. A sent action is
     * removed and followed by a sync. A 409 or 404 drops the action and moves on; any other
     * failure stops the loop and leaves that action and later ones queued.
     */
    public static void processQueued(Context context, String cookie) {
        JSONArray queue = Store.read(context).optJSONArray("widget_actions");
        if (queue == null) return;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject action = queue.optJSONObject(index);
            if (action == null) continue;
            String id = action.optString("id");
            // Re-read on each pass because the previous pass's sync may have replaced the stored
            // snapshot.
            JSONObject current = Store.read(context);
            JSONObject item = SyncEngine.findSnapshot(current, id);
            try {
                if (!current.optString("ownerId").equals(action.optString("owner")) || item == null
                        || item.optBoolean("external") || item.optInt("revision") != action.optInt("revision")) {
                    removeQueued(context, id);
                    Store.status(context, "Task changed. Open the app to review it.");
                    continue;
                }
                // Recurring occurrences are patched under their series: series s1 on occurrence
                // date d goes to /api/tasks/s1/occurrences/d, while plain tasks use /api/tasks/
                // plus their id.
                String path = item.has("series_id")
                        ? "/api/tasks/" + item.getString("series_id") + "/occurrences/" + item.getString("occurrence_date")
                        : "/api/tasks/" + id;
                // Sends the completed value and revision recorded when the action was queued; a
                // 409 reply is handled below as a changed task.
                request(path, "PATCH", new JSONObject().put("completed", action.getBoolean("completed"))
                        .put("revision", action.getInt("revision")), cookie);
                removeQueued(context, id);
                sync(context, cookie);
            } catch (HttpFailure e) {
                if (e.status == 409 || e.status == 404) {
                    removeQueued(context, id);
                    Store.status(context, "Task changed. Open the app to review it.");
                    continue;
                }
                Store.status(context, "Completion waiting to sync. Open the app to reconnect.");
                return;
            } catch (Exception ignored) {
                Store.status(context, "Completion waiting to sync.");
                return;
            }
        }
    }

    /**
     * Removes every queued entry with this id under the Store.class lock and writes the rest back,
     * keeping their order.
     */
    private static void removeQueued(Context context, String id) {
        synchronized (Store.class) {
            JSONObject current = Store.read(context);
            JSONArray queue = current.optJSONArray("widget_actions");
            JSONArray kept = new JSONArray();
            if (queue != null) {
                for (int index = 0; index < queue.length(); index++) {
                    if (!id.equals(queue.optJSONObject(index).optString("id"))) kept.put(queue.optJSONObject(index));
                }
            }
            try { current.put("widget_actions", kept); } catch (Exception ignored) { }
            Store.write(context, current);
        }
    }

    /**
     * Toggles a task right away instead of queuing it. It checks the stored owner and task, syncs,
     * requires the task's revision to be the same as before that sync, sends the flipped completed
     * value, then syncs again. A failed first sync returns silently because sync already set a
     * status; other failures show a generic status.
     */
    public static void complete(Context context, String id, String owner, String cookie) {
        try {
            JSONObject initialState = Store.read(context);
            if (!initialState.optString("ownerId").equals(owner)) throw new IOException();
            JSONObject snapshot = findSnapshot(initialState, id);
            if (snapshot == null || snapshot.optBoolean("external")) throw new IOException();
            if (!sync(context, cookie)) return;
            JSONObject state = Store.read(context);
            if (!state.optString("ownerId").equals(owner)) throw new IOException();
            JSONObject item = findSnapshot(state, id);
            if (item == null || item.optInt("revision") != snapshot.optInt("revision")) {
                Store.status(context, "Task changed. Open the app to review it.");
                return;
            }
            String path = item.has("series_id")
                    ? "/api/tasks/" + item.getString("series_id") + "/occurrences/" + item.getString("occurrence_date")
                    : "/api/tasks/" + id;
            // The new value is the opposite of the freshly synced state, not the state read before
            // the sync.
            request(path, "PATCH", new JSONObject().put("completed", !item.optBoolean("completed"))
                    .put("revision", item.getInt("revision")), cookie);
            sync(context, cookie);
        } catch (Exception e) {
            Store.status(context, "Open the app to update this task.");
        }
    }

    /**
     * Linear search by id: a null id or array gives null, non-object entries are skipped and the
     * first match wins.
     */
    static JSONObject find(JSONArray items, String id) {
        if (id == null || items == null) return null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * The Cookie header string CookieManager holds for the server, passed straight to request;
     * null when none is stored.
     */
    public static String cookie() {
        return CookieManager.getInstance().getCookie("https://calendar.example");
    }

    /**
     * IOException carrying the HTTP status. The message is the server's text when given, otherwise
     * a generic line with the status, so status 500 gives "Calendar connection unavailable
     * (500).".
     */
    public static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) { this(status, null); }
        HttpFailure(int status, String message) {
            super(message == null || message.isEmpty()
                    ? "Calendar connection unavailable (" + status + ")." : message);
            this.status = status;
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private SyncEngine() { }
}
