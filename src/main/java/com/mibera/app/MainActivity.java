/*
 * Hosts the web calendar app in a full-screen WebView and connects it to native features. The page
 * posts JSON messages through a web message listener that accepts only the app origin's main
 * frame. handle dispatches each message by type to reminders, widgets, the workspace cache,
 * sign-in and settings, and send returns replies by calling a JavaScript receiver on the page. A
 * single refresh runnable on the main-thread handler schedules calendar sync and widget updates;
 * page messages, calendar provider changes and lifecycle callbacks re-post it. The ready flag is
 * set by the page's ready message and cleared before each sign-in reload, and it gates deep-link
 * delivery and status pushes.
 */
package com.mibera.app;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Runs the disk work handed to it one task at a time, off the main thread and in submission
     * order: cache reads and saves, Store updates for the workspace, and sign-out clearing. It is
     * static, so it outlives any one activity instance.
     */
    private static final ExecutorService CACHE_IO = Executors.newSingleThreadExecutor();
    private WebView web;
    private FrameLayout surface;
    /**
     * True once the page has sent its ready message. It is reset before each reload after sign-in,
     * so deep links and status are held back until the new page announces itself.
     */
    private boolean ready;
    private boolean bundledShell;
    /**
     * Pending file chooser request from the page. Wherever it is replaced or abandoned, the code
     * answers it with null first, so the page's chooser gets exactly one reply.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ContentObserver observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. parseResult turns the picker result into the Uri array, or null
     * when cancelled.
     */
    private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData())); fileCallback = null; }
    });
    /**
     * Debounced refresh. Callers remove it before re-posting, so a burst of changes within the
     * delay collapses into one sync and one widget update.
     */
    private final Runnable refresh = () -> { CalendarSyncJob.schedule(this, true); AgendaWidgetProvider.updateAll(this); };
    private NativeGoogleSignIn nativeGoogle;
    private CompletionSounds completionSounds;
    /**
     * Owner id last handled by the workspace message. A different owner forces a refresh even when
     * a sync has just run.
     */
    private String lastOwner = "";
    private Ringtone reminderPreview;
    /**
     * Kept as one instance so that removeCallbacks can cancel the pending four-second auto-stop.
     */
    private final Runnable stopReminderPreview = this::stopSoundPreview;
    /**
     * Cancels the pending auto-stop and stops any playing preview. Errors from stop are swallowed
     * so the pause and destroy paths continue.
     */
    private void stopSoundPreview() { handler.removeCallbacks(stopReminderPreview); if (reminderPreview != null) { try { reminderPreview.stop(); } catch (Exception ignored) {} reminderPreview = null; } }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle bundleState) {
        super.onCreate(bundleState);
        // Reads night mode from the configuration so the first frame uses the saved launch colours
        // before the page has loaded.
        boolean darkSurface = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        Palette launchPalette = new Palette(LaunchAppearance.read(this), darkSurface, "app");
        getWindow().setBackgroundDrawable(new ColorDrawable(launchPalette.background));
        // Draws edge to edge. The inset listener below pads the surface so the page stays clear of
        // the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        surface = new FrameLayout(this);
        web = new WebView(this);
        surface.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(surface);
        // Pads by the union of system-bar and IME insets, so the WebView shrinks when the keyboard
        // opens instead of being covered.
        ViewCompat.setOnApplyWindowInsetsListener(surface, (view, values) -> { Insets padding = values.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()); view.setPadding(padding.left, padding.top, padding.right, padding.bottom); return values; });
        surface.setBackgroundColor(launchPalette.background);
        web.setBackgroundColor(launchPalette.background);
        getWindow().setStatusBarColor(launchPalette.background);
        getWindow().setNavigationBarColor(launchPalette.background);
        // Chooses light bar appearance (dark icons) when background luminance is at least 0.15.
        // For example, a luminance of 0.2 gives dark icons, and 0.1 gives light icons.
        WindowCompat.getInsetsController(getWindow(), web).setAppearanceLightStatusBars(Palette.luminance(launchPalette.background) >= .15);
        WindowCompat.getInsetsController(getWindow(), web).setAppearanceLightNavigationBars(Palette.luminance(launchPalette.background) >= .15);
        WebSettings settings = web.getSettings();
        // File and content URL access are off and http subresources are blocked, so local data
        // reaches the page only through the bridge and NativeShell.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setUserAgentString(settings.getUserAgentString() + " MibeRaAndroid/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // The bridge exists only where the WebView supports message listeners, and it is scoped to
        // the app origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web, "MibeRaAndroid", Collections.singleton("https://calendar.example"), (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            // Origin and main frame are rechecked for each message, so frames from other origins
            // cannot trigger native actions. Parse and handler exceptions are dropped.
            if (!isMainFrame || !sourceOrigin.toString().equals("https://calendar.example")) return;
            try { handle(new JSONObject(message.getData())); } catch (Exception ignored) {}
        });
        web.setWebChromeClient(new WebChromeClient() { @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A new request first answers any older pending one with null, because the WebView
            // expects a reply to each request.
            if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback;
            // Returning true claims the request. When no picker exists, the callback is answered
            // at once so the page's file input is not left waiting.
            try { filePicker.launch(params.createIntent()); } catch (ActivityNotFoundException exception) { fileCallback.onReceiveValue(null); fileCallback = null; Snackbar.make(web, "No file picker is available on this device.", Snackbar.LENGTH_LONG).show(); }
            return true; } });
        // Service worker fetches do not pass through the WebViewClient below, so they get their
        // own client where supported.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(new NativeShell.WorkerClient(this));
        web.setWebViewClient(new WebViewClient() {
            // Every request is offered to NativeShell first. When it returns null, the WebView
            // loads the request normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return NativeShell.response(MainActivity.this, request); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // URLs with the app's scheme, host and port stay in the WebView. Other http or
                // https links open externally, and all other schemes are blocked. An explicit :443
                // gives port 443 against the app's -1, so that URL would open externally.
                Uri target = request.getUrl(); Uri app = Uri.parse("https://calendar.example");
                if (Objects.equals(target.getScheme(), app.getScheme()) && Objects.equals(target.getHost(), app.getHost()) && target.getPort() == app.getPort()) return false;
                if (Objects.equals(target.getScheme(), "https") || Objects.equals(target.getScheme(), "http")) try { startActivity(new Intent(Intent.ACTION_VIEW, target)); } catch (ActivityNotFoundException ignored) {}
                return true;
            }
            // Cookies are flushed after every load so the session is persisted. App pages then
            // receive the motion setting, any pending deep link and a sync.
            @Override public void onPageFinished(WebView view, String loaded) { CookieManager.getInstance().flush(); if (loaded.startsWith("https://calendar.example/")) { sendMotion(); deliverOpen(); CalendarSyncJob.schedule(MainActivity.this, true); } }
            // Only main-frame failures show the indefinite retry bar. Retry loads the app entry
            // page, not the URL that failed.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) Snackbar.make(web, "Connection unavailable. Widgets keep your saved plans.", Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() { @Override public void onClick(View v) { web.loadUrl("https://calendar.example/app"); } }).show(); }
        });
        // With no history left, this callback disables itself and re-dispatches the back press, so
        // the default back behaviour runs, then enables itself again for when the user returns.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { if (web.canGoBack()) web.goBack(); else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); } } });
        // Calendar provider changes arrive in bursts, so each one restarts an 800 ms timer and
        // only the last one triggers a refresh.
        observer = new ContentObserver(handler) { @Override public void onChange(boolean selfChange) { handler.removeCallbacks(refresh); handler.postDelayed(refresh, 800); } };
        // The observer is registered only when calendar access is already granted.
        if (CalendarReader.permitted(this)) getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
        bundledShell = true;
        // After recreation, the saved WebView state restores history instead of reloading the
        // entry page.
        if (bundleState != null) web.restoreState(bundleState); else web.loadUrl("https://calendar.example/app");
        handler.postDelayed(refresh, bundledShell ? 1500 : 350);
        // Handles an auth callback when the deep link itself launched the activity. Callbacks
        // arriving later come through onNewIntent.
        consumeGoogleCallback(getIntent());
    }

    /**
     * Runs a chain of independent type checks, so an unknown type does nothing. Exceptions
     * propagate to the message listener, which drops them.
     */
    private void handle(JSONObject message) throws Exception {
        String type = message.optString("type");
        if (type.equals("ready")) {
            // On ready, pushes motion, reminder status and any pending deep link. It also records
            // the Store generation so that a stale cache read can be discarded.
            ready = true; sendMotion(); send(NativeReminders.status(this)); deliverOpen(); long revision = Store.generation();
            // Reads the cached workspace off the main thread. The snapshot is sent only if the
            // activity is alive and the generation still equals the recorded value. If the
            // recorded generation was 5 and it has since moved, the snapshot is dropped as older
            // than the current data.
            CACHE_IO.execute(() -> { JSONObject snapshot = NativeWorkspaceCache.read(this); if (snapshot == null) return; try { JSONObject event = new JSONObject().put("type", "cachedWorkspace").put("workspace", snapshot); runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && revision == Store.generation()) send(event); }); } catch (Exception ignored) {} });
        }
        // Saves on the serial executor so consecutive snapshots land in the order they arrived.
        if (type.equals("cacheWorkspace")) { JSONObject snapshot = message.optJSONObject("workspace"); if (snapshot != null) CACHE_IO.execute(() -> NativeWorkspaceCache.save(this, snapshot)); }
        if (type.equals("workspace")) {
            String owner = message.optString("ownerId");
            // Launch preferences are saved here so that the next cold start can colour the window
            // before the page loads.
            LaunchAppearance.save(this, message.optJSONObject("preferences"));
            JSONObject paletteValues = message.optJSONObject("palette");
            // Applies the page's background to every layer, falling back to the surface colour as
            // the parse default. Bar icons follow the page's dark flag rather than the luminance
            // test used at launch.
            if (paletteValues != null) { int background = Palette.parse(paletteValues.optString("background"), getColor(R.color.surface)); surface.setBackgroundColor(background); web.setBackgroundColor(background); getWindow().setBackgroundDrawable(new ColorDrawable(background)); getWindow().setStatusBarColor(background); getWindow().setNavigationBarColor(background); WindowCompat.getInsetsController(getWindow(), web).setAppearanceLightStatusBars(!paletteValues.optBoolean("dark")); WindowCompat.getInsetsController(getWindow(), web).setAppearanceLightNavigationBars(!paletteValues.optBoolean("dark")); }
            CACHE_IO.execute(() -> { try {
                JSONObject current = Store.read(this);
                // A changed owner clears cloud data. Calendar sharing is also reset, but only when
                // an earlier owner existed. For example, stored owner a and new owner b turns
                // sharing off and clears; no stored owner and new owner b only clears.
                if (!current.optString("ownerId").equals(owner)) {
                    String previous = current.optString("ownerId", current.optString("last_owner"));
                    if (!previous.isEmpty() && !previous.equals(owner)) Store.prefs(this).edit().putBoolean("share_calendars", false).remove("cloud_calendar_id").apply();
                    Store.clearCloud(this); current = Store.read(this); current.put("ownerId", owner);
                }
                current.put("preferences", message.optJSONObject("preferences")); Store.write(this, current);
                // Back on the main thread, schedules a refresh when the owner changed or the last
                // sync is more than 3000 ms old. Repeated workspace messages right after a sync
                // therefore do not retrigger it, and lastOwner is updated only in that branch.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { long now = System.currentTimeMillis(); if (!owner.equals(lastOwner) || now - Store.prefs(this).getLong("last_sync", 0) > 3000) { handler.removeCallbacks(refresh); handler.postDelayed(refresh, 350); lastOwner = owner; } } });
                AgendaWidgetProvider.updateAll(this);
            } catch (Exception ignored) {} });
        }
        // Edits restart a 250 ms refresh. Reminder permission is requested, without the forcing
        // flag, only when the page reports that items carry reminders.
        if (type.equals("itemsChanged")) { handler.removeCallbacks(refresh); handler.postDelayed(refresh, 250); if (message.optBoolean("hasReminders")) NativeReminders.request(this, false); }
        // A single-item change patches that item's phone reminder before the debounced refresh.
        if (type.equals("itemChanged")) { NativeReminders.patch(this, message); handler.removeCallbacks(refresh); handler.postDelayed(refresh, 250); }
        if (type.equals("notifications")) { NativeReminders.request(this, true); send(NativeReminders.status(this)); }
        if (type.equals("notificationSound")) {
            // Any running preview stops first, so repeated presses never overlap sounds.
            stopSoundPreview(); String action = message.optString("action"); String feedback = "";
            // Tries the app's sound settings first, then the generic app notification settings,
            // and sends text instructions only when neither screen exists.
            if (action.equals("settings")) { try { startActivity(ReminderSounds.settingsIntent(this)); } catch (ActivityNotFoundException unavailable) { try { startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())); } catch (ActivityNotFoundException ignored) { feedback = "Open Android Settings → Apps → CalTik → Notifications to change the reminder sound."; } } }
            else if (action.equals("preview")) { try { reminderPreview = ReminderSounds.preview(this); feedback = reminderPreview == null ? "The reminder sound is set to silent." : "Preview: " + ReminderSounds.name(this, ReminderSounds.ensure(this)); if (reminderPreview != null) handler.postDelayed(stopReminderPreview, 4000); } catch (Exception unavailable) { feedback = "This sound could not be previewed. Choose another sound in Android settings."; } }
            // Status is resent after either action so the page shows the current sound. Feedback
            // is sent only when there is some.
            send(NativeReminders.status(this)); if (!feedback.isEmpty()) send(new JSONObject().put("type", "notificationSoundFeedback").put("message", feedback));
        }
        if (type.equals("setItemReminder")) {
            // isNull is true for both a JSON null and a missing key, so either clears the
            // reminder. A missing id throws, and any failure replies with the same message type
            // plus an error.
            try { Integer minutes = message.isNull("reminder_minutes") ? null : message.getInt("reminder_minutes"); NativeReminders.local(this, message.optString("ownerId"), message.getString("id"), minutes); send(new JSONObject().put("type", "reminderUpdated").put("id", message.getString("id")).put("reminder_minutes", minutes == null ? JSONObject.NULL : minutes)); }
            catch (Exception exception) { send(new JSONObject().put("type", "reminderUpdated").put("id", message.optString("id")).put("error", "Could not save this phone reminder. Refresh the calendar and try again.")); }
        }
        // Sign-out clears cloud data, sets the status text and updates widgets on the serial
        // executor, after any earlier cache writes.
        if (type.equals("signedOut")) CACHE_IO.execute(() -> { Store.clearCloud(this); Store.status(this, "Sign in to refresh CalTik tasks."); AgendaWidgetProvider.updateAll(this); });
        if (type.equals("googleSignIn")) startGoogle(message.optString("mode", "signin"), message.optString("purpose", "calendar"));
        // The sound plays only while the window has focus, and the player is created on first use.
        if (type.equals("completionSound") && hasWindowFocus()) { if (completionSounds == null) completionSounds = new CompletionSounds(this); completionSounds.play(); }
        if (type.equals("calendars")) startActivity(new Intent(this, CalendarSettingsActivity.class));
        if (type.equals("pinWidget")) {
            AppWidgetManager manager = getSystemService(AppWidgetManager.class);
            // The kind tasks pins the task widget and any other kind pins the agenda widget.
            // Launchers without pin support get manual instructions instead.
            if (manager.isRequestPinAppWidgetSupported()) manager.requestPinAppWidget(new ComponentName(this, message.optString("kind").equals("tasks") ? TaskWidgetProvider.class : AgendaWidgetProvider.class), null, null);
            else Snackbar.make(web, "Long-press your home screen, then choose Widgets → CalTik.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Evaluates a call on the page's receiver, guarded so that nothing happens if the page has not
     * installed it. The JSON text is embedded as an object literal.
     */
    private void send(JSONObject message) { web.evaluateJavascript("window.MibeRaNative&&window.MibeRaNative.receive(" + message + ")", null); }
    /**
     * Reports reduced motion only when the animator duration scale is exactly 0. The default of 1
     * applies when the setting is absent.
     */
    private void sendMotion() { try { send(new JSONObject().put("type", "motion").put("reduced", android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1F) == 0F)); } catch (Exception ignored) {} }
    /**
     * Forwards a deep link only after ready and only if a date, id, action or pane extra exists.
     * The extras are removed afterwards, even on failure, so later page loads do not replay the
     * link.
     */
    private void deliverOpen() { if (!ready) return; Intent intent = getIntent(); if (!intent.hasExtra("date") && !intent.hasExtra("id") && !intent.hasExtra("action") && !intent.hasExtra("pane")) return; try { JSONObject event = new JSONObject().put("type", "open").put("date", intent.getStringExtra("date")).put("id", intent.getStringExtra("id")).put("action", intent.getStringExtra("action")).put("pane", intent.getStringExtra("pane")); 
    // When the id resolves to a stored item, that item goes along with reminder details added and
    // the current owner id.
    JSONObject selected = WidgetDetails.find(this, intent.getStringExtra("id"), intent.getStringExtra("owner")); if (selected != null) NativeReminders.decorate(this, selected); if (selected != null) event.put("item", selected).put("ownerId", Store.read(this).optString("ownerId")); send(event); } catch (Exception ignored) {} intent.removeExtra("date"); intent.removeExtra("id"); intent.removeExtra("action"); intent.removeExtra("pane"); intent.removeExtra("owner"); }
    /**
     * Replaces the held intent so that deliverOpen and later getIntent calls see the new extras.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); consumeGoogleCallback(intent); deliverOpen(); }
    private void consumeGoogleCallback(Intent intent) {
        Uri callback = intent.getData();
        // Acts only on the auth callback scheme and host. The intent data is cleared at once so
        // the callback is not processed again.
        if (callback == null || !"zyraplan".equals(callback.getScheme()) || !"auth".equals(callback.getHost())) return;
        intent.setData(null);
        // Only accept a well-formed token whose state matches the unexpired nonce issued by startGoogle.
        String state = callback.getQueryParameter("state"), token = callback.getQueryParameter("token"), expected = Store.prefs(this).getString("google_nonce", "");
        if (state == null || token == null || !token.matches("[A-Za-z0-9_-]{32}") || expected.isEmpty() || Store.prefs(this).getLong("google_nonce_expires", 0) < System.currentTimeMillis() || !java.security.MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) return;
        // The nonce is single-use: it is removed before verification, so a repeated callback with
        // the same state is rejected.
        Store.prefs(this).edit().remove("google_nonce").remove("google_nonce_expires").apply();
        // Verifies the token on the sync executor. On success, ready is reset and the app reloads
        // so the page picks up the new session; on failure, an expiry message is shown.
        SyncEngine.EXECUTOR.execute(() -> { try { SyncEngine.request("/api/auth/one-time-token/verify", "POST", new JSONObject().put("token", token), null); runOnUiThread(() -> { ready = false; web.loadUrl("https://calendar.example/app"); CalendarSyncJob.schedule(MainActivity.this, true); }); } catch (Exception failed) { runOnUiThread(() -> Snackbar.make(web, "Sign-in link expired. Please try Google sign-in again.", Snackbar.LENGTH_LONG).show()); } });
    }
    private void startGoogle(String mode, String purpose) {
        // Only linking for a purpose other than account uses the browser hand-off, and its purpose
        // is calendar. Every other request falls through to native sign-in.
        String target = mode.equals("link") && !purpose.equals("account") ? "calendar" : "account";
        if (mode.equals("link") && !purpose.equals("account")) {
            // Builds the nonce as 64 hex characters from 32 random bytes. It expires after 10 ×
            // 60,000 = 600,000 ms, and consumeGoogleCallback checks it.
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder build = new StringBuilder(); for (byte value : bytes) build.append(String.format(Locale.ROOT, "%02x", value)); String nonce = build.toString();
            Store.prefs(this).edit().putString("google_nonce", nonce).putLong("google_nonce_expires", System.currentTimeMillis() + 10 * 60_000).apply(); String callback = "https://calendar.example/native-auth-start?mode=signin&state=" + nonce;
            if (!mode.equals("link")) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))); return; }
            // The session cookie is read before the hand-off. The one-time token is fetched in the
            // background, then sent with the nonce and purpose in the URL fragment of the start
            // page opened in the browser.
            String sessionCookie = SyncEngine.cookie(); SyncEngine.EXECUTOR.execute(() -> { try { String token = SyncEngine.request("/api/auth/one-time-token/generate", "GET", null, sessionCookie).getString("token"); runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/native-auth-start#state=" + nonce + "&token=" + Uri.encode(token) + "&purpose=" + target)))); } catch (Exception failed) { runOnUiThread(() -> Snackbar.make(web, "Sign in before connecting Google.", Snackbar.LENGTH_LONG).show()); } }); return;
        }
        // The native sign-in client is created once and reused. Its state updates reach the page
        // as a DOM event, and success clears any browser nonce and reloads the app, as the
        // callback path does.
        if (nativeGoogle == null) nativeGoogle = new NativeGoogleSignIn(this, new NativeGoogleSignIn.Listener() { @Override public void state(boolean busy, String error, boolean linking) { try { JSONObject event = new JSONObject().put("busy", busy).put("error", error).put("linking", linking); web.evaluateJavascript("window.dispatchEvent(new CustomEvent('caltik-google-auth',{detail:" + event + "}))", null); } catch (Exception ignored) {} } @Override public void signedIn(boolean linked) { Store.prefs(MainActivity.this).edit().remove("google_nonce").remove("google_nonce_expires").apply(); ready = false; web.loadUrl("https://calendar.example/app"); CalendarSyncJob.schedule(MainActivity.this, true); } });
        nativeGoogle.start(mode.equals("link"));
    }
    /**
     * Rechecks reminder state on every resume. A ready page also receives status and a refresh
     * message, and a sync follows after 400 ms.
     */
    @Override protected void onResume() { super.onResume(); NativeReminders.changed(this); if (web != null) { web.onResume(); sendMotion(); if (ready) { send(NativeReminders.status(this)); try { send(new JSONObject().put("type", "refresh")); } catch (Exception ignored) {} handler.postDelayed(refresh, 400); } } }
    /**
     * Only the reminders permission request code refreshes reminder status.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == NativeReminders.PERMISSION_REQUEST) { NativeReminders.changed(this); if (ready) send(NativeReminders.status(this)); } }
    /**
     * Stops the preview and flushes cookies before pausing, so a process killed in the background
     * keeps the session.
     */
    @Override protected void onPause() { stopSoundPreview(); if (web != null) web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    /**
     * Saves WebView history for the restoreState call in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { web.saveState(outState); super.onSaveInstanceState(outState); }
    @Override protected void onDestroy() {
        if (completionSounds != null) completionSounds.release(); if (nativeGoogle != null) nativeGoogle.cancel(); stopSoundPreview();
        // Drops every pending handler task, including debounced refreshes and the preview
        // auto-stop, so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        // A pending file request is answered with null so the page's chooser is not left open.
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (observer != null) getContentResolver().unregisterContentObserver(observer);
        // The WebView is destroyed last, after the observer is removed and the pending callbacks
        // are answered.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
