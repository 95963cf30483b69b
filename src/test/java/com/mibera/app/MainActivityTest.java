/*
 * Tests drive MainActivity in Robolectric in three ways: through launch intents, through JSON
 * messages sent to its page, and through direct calls on its WebView clients. They then check the
 * store, preferences, scheduled jobs, widget text and the replies the page recorded. Each test
 * starts from Fixture's fresh process with an empty store. launch must run before send or page,
 * because it builds the activity and binds the Page helper to it. Work that finishes later, such
 * as store writes, debounced syncs and sign-in, is waited for with awaitCacheIo, idle or JobRunner
 * before a test asserts anything.
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.mibera.stubs.Page;
import com.mibera.stubs.ShadowCredentialManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends Fixture {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Page page;

    /**
     * setup() takes the activity through create, start and resume, so the WebView and its clients
     * exist. Page.of binds the helper to this activity, so later page.last calls see its replies.
     */
    private void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        page = Page.of(activity);
    }

    /**
     * The launcher intent carries no id, owner or date extras, so the activity opens with nothing
     * pending.
     */
    private void launch() throws Exception { launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); }

    /**
     * Messages go through Fixture.json, so malformed text fails the test with
     * IllegalArgumentException rather than reaching the activity.
     */
    private void send(String message) throws Exception { Page.send(activity, json(message)); }

    private ShadowWebView web() throws Exception { return Shadows.shadowOf(Page.web(activity)); }

    /**
     * Only the URL, method and main-frame flag vary between requests. Each request reports a
     * gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Tests that need it call cancelAll first, so a job found here must have been scheduled after
     * that point.
     */
    private boolean pendingSync() { return app.getSystemService(JobScheduler.class).getPendingJob(CalendarSyncJob.IMMEDIATE) != null; }

    /**
     * Advances the main looper clock by this many milliseconds and runs every delayed task that
     * falls due.
     */
    private void idle(long millis) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The text of the snackbar the activity shows, or null. */
    private String snackbar() {
        // Gives the snackbar 100 ms to be attached to the window before the view tree is searched.
        idle(100);
        return snackbar(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first TextView with Material's snackbar text id.
     */
    private static String snackbar(View view) {
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String found = snackbar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A saved dark appearance must reach the theme, the window background and the status bar
     * before the page loads.
     */
    @Test public void launchLoadsTheAppInTheSavedAppearanceAndSchedulesASync() throws Exception {
        LaunchAppearance.save(app, json("{\"theme\":\"dark\"}"));
        launch();
        assertEquals("https://calendar.example/app", web().getLastLoadedUrl());
        assertEquals((long) R.style.Theme_MibeRa, (long) Shadows.shadowOf(activity).callGetThemeResId());
        assertEquals(0xff15161b, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xff15161b, activity.getWindow().getStatusBarColor());
        // The sync is only scheduled after a delay, so the check waits 1500 ms of looper time
        // first.
        idle(1500);
        assertTrue(pendingSync());
    }

    @Test public void bundledShellServesAllowlistedGetsWithTheLaunchAppearance() throws Exception {
        LaunchAppearance.save(app, json("{\"theme\":\"warm\"}"));
        launch();
        WebView view = Page.web(activity);
        WebResourceResponse shell = web().getWebViewClient().shouldInterceptRequest(view, request("GET", "https://calendar.example/app", true));
        assertEquals("text/html", shell.getMimeType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = shell.getData()) { input.transferTo(body); }
        String html = body.toString(StandardCharsets.UTF_8);
        // An index above zero means the launch appearance script was found. Being below the
        // appearance-start index means it runs first, so the page starts in the saved appearance.
        int launchScript = html.indexOf("<script>window.MibeRaLaunchAppearance={\"theme\":\"warm\"");
        assertTrue(launchScript > 0 && launchScript < html.indexOf("<script id=\"appearance-start\">"));
        // A POST, another host, an API path or a path containing ".." each get null, which leaves
        // the request to the WebView's own loading.
        assertNull(web().getWebViewClient().shouldInterceptRequest(view, request("POST", "https://calendar.example/app", true)));
        assertNull(web().getWebViewClient().shouldInterceptRequest(view, request("GET", "https://other.example/app", true)));
        assertNull(web().getWebViewClient().shouldInterceptRequest(view, request("GET", "https://calendar.example/api/session", true)));
        assertNull(web().getWebViewClient().shouldInterceptRequest(view, request("GET", "https://calendar.example/icons/../x.png", true)));
    }

    /**
     * The intent extras become a pending open item. The ready message must answer with
     * notification status, the cached workspace and that item.
     */
    @Test public void readyRepliesWithStatusCachedWorkspaceAndPendingOpenItem() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\",\"title\":\"Standup\"}],\"web_workspace\":{\"ownerId\":\"o1\",\"lists\":3}}"));
        launch(new Intent(app, MainActivity.class).putExtra("id", "a").putExtra("owner", "o1").putExtra("date", "2026-12-17"));
        send("{\"type\":\"ready\"}");
        awaitCacheIo();
        assertNotNull(page.last("notificationStatus"));
        assertEquals(3, page.last("cachedWorkspace").getJSONObject("workspace").getInt("lists"));
        JSONObject open = page.last("open");
        assertEquals("Standup", open.getJSONObject("item").getString("title"));
        assertEquals("o1", open.getString("ownerId"));
        // The extras are removed once used, so a later ready message does not open the item again.
        assertFalse(activity.getIntent().hasExtra("id"));
    }

    @Test public void cacheWorkspaceKeepsOnlyTheSignedInOwnersWorkspace() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\"}"));
        launch();
        // This workspace belongs to o2 while the store's owner is o1, so nothing is cached.
        send("{\"type\":\"cacheWorkspace\",\"workspace\":{\"ownerId\":\"o2\",\"n\":1}}");
        awaitCacheIo();
        assertFalse(Store.read(app).has("web_workspace"));
        send("{\"type\":\"cacheWorkspace\",\"workspace\":{\"ownerId\":\"o1\",\"n\":2}}");
        awaitCacheIo();
        assertEquals(2, Store.read(app).getJSONObject("web_workspace").getInt("n"));
    }

    /**
     * A workspace for a new owner replaces the old account: cloud items go, phone items stay,
     * calendar sharing is turned off and the cloud calendar id is dropped. The widget is then
     * redrawn empty.
     */
    @Test public void workspaceSavesAppearanceRecoloursAndClearsTheOldAccount() throws Exception {
        Store.write(app, json("{\"ownerId\":\"old\",\"items\":[{\"id\":\"a\"}],\"phone_items\":[{\"id\":\"p\"}]}"));
        Store.prefs(app).edit().putBoolean("share_calendars", true).putString("cloud_calendar_id", "c1").apply();
        int widget = widget(AgendaWidgetProvider.class);
        launch();
        send("{\"type\":\"workspace\",\"ownerId\":\"new\",\"preferences\":{\"theme\":\"midnight\"},\"palette\":{\"background\":\"#102030\",\"dark\":true}}");
        assertEquals(0xff102030, activity.getWindow().getStatusBarColor());
        assertEquals("midnight", LaunchAppearance.read(app).getString("theme"));
        awaitCacheIo();
        JSONObject stored = Store.read(app);
        assertEquals("new", stored.getString("ownerId"));
        assertEquals(0, stored.getJSONArray("items").length());
        assertEquals(1, stored.getJSONArray("phone_items").length());
        assertEquals("midnight", stored.getJSONObject("preferences").getString("theme"));
        assertFalse(Store.prefs(app).getBoolean("share_calendars", true));
        assertFalse(Store.prefs(app).contains("cloud_calendar_id"));
        assertEquals("No plans for these days.", text(widget, R.id.widget_empty));
        // Jobs are cancelled before looper time passes, so the sync found after 400 ms comes from
        // this message's delayed scheduling.
        app.getSystemService(JobScheduler.class).cancelAll();
        idle(400);
        assertTrue(pendingSync());
    }

    @Test public void itemEditsPatchTheStoreAndRefresh() throws Exception {
        // The store starts with four items: a, the series master s, and its two occurrences.
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\",\"title\":\"Old\"},{\"id\":\"s\"},{\"id\":\"s-1\",\"series_id\":\"s\"},{\"id\":\"s-2\",\"series_id\":\"s\"}]}"));
        launch();
        app.getSystemService(JobScheduler.class).cancelAll();
        send("{\"type\":\"itemChanged\",\"ownerId\":\"o1\",\"item\":{\"id\":\"a\",\"title\":\"New\"}}");
        // The owner does not match the store, so the title stays New.
        send("{\"type\":\"itemChanged\",\"ownerId\":\"o2\",\"item\":{\"id\":\"a\",\"title\":\"Other account\"}}");
        assertEquals("New", Store.read(app).getJSONArray("items").getJSONObject(0).getString("title"));
        // A series edit replaces the master and its occurrences with one item.
        send("{\"type\":\"itemChanged\",\"ownerId\":\"o1\",\"series\":true,\"item\":{\"id\":\"s\",\"title\":\"Weekly\"}}");
        // The series edit turns the four items into two: a, plus the single new s that replaces
        // the master and both occurrences.
        assertEquals(2, Store.read(app).getJSONArray("items").length());
        // Item changes schedule a sync after a debounce, so 250 ms of looper time passes before
        // the check.
        idle(250);
        assertTrue(pendingSync());
        app.getSystemService(JobScheduler.class).cancelAll();
        // A change message with no item schedules a sync in the same way.
        send("{\"type\":\"itemsChanged\"}");
        idle(250);
        assertTrue(pendingSync());
    }

    /**
     * The first request asks for POST_NOTIFICATIONS and reports notifications as disabled. Once
     * the permission is granted, the same message reports them as enabled, with the sound's name.
     */
    @Test public void notificationsAskForPermissionThenReportStatus() throws Exception {
        launch();
        send("{\"type\":\"notifications\"}");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(page.last("notificationStatus").getBoolean("enabled"));
        shadow.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        send("{\"type\":\"notifications\"}");
        JSONObject status = page.last("notificationStatus");
        assertTrue(status.getBoolean("enabled"));
        assertEquals("CalTik chime", status.getString("soundName"));
    }

    @Test public void reminderSoundOpensChannelSettingsOrPreviews() throws Exception {
        launch();
        send("{\"type\":\"notificationSound\",\"action\":\"settings\"}");
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings action opens the reminder channel itself, not the app's general
        // notification page.
        assertEquals(NativeReminders.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // The phone's media player knows the bundled chime.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, ReminderSounds.defaultSound(app)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        // A preview only succeeds for a source the media player has info for, which the lines
        // above register.
        send("{\"type\":\"notificationSound\",\"action\":\"preview\"}");
        assertEquals("Preview: CalTik chime", page.last("notificationSoundFeedback").getString("message"));
    }

    /**
     * An override is stored under "owner|id" only when the message's owner matches the store.
     * Otherwise the reply echoes the id and carries an error.
     */
    @Test public void phoneReminderOverrideIsStoredOrRefused() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\"}"));
        launch();
        send("{\"type\":\"setItemReminder\",\"ownerId\":\"o1\",\"id\":\"ext-1\",\"reminder_minutes\":30}");
        assertEquals(30, page.last("reminderUpdated").getInt("reminder_minutes"));
        assertEquals(30, json(Store.prefs(app).getString("local_reminders", "{}")).getInt("o1|ext-1"));
        send("{\"type\":\"setItemReminder\",\"ownerId\":\"o2\",\"id\":\"ext-1\",\"reminder_minutes\":10}");
        JSONObject refused = page.last("reminderUpdated");
        assertEquals("ext-1", refused.getString("id"));
        assertTrue(refused.has("error"));
    }

    /**
     * Sign-out empties the cloud items but keeps the phone items. The widget then asks the user to
     * sign in.
     */
    @Test public void signOutClearsCloudDataAndWidgetsAskToSignIn() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\"}],\"phone_items\":[{\"id\":\"p\"}]}"));
        int widget = widget(AgendaWidgetProvider.class);
        launch();
        send("{\"type\":\"signedOut\"}");
        awaitCacheIo();
        assertEquals(0, Store.read(app).getJSONArray("items").length());
        assertEquals(1, Store.read(app).getJSONArray("phone_items").length());
        assertEquals("Sign in to refresh CalTik tasks.", text(widget, R.id.widget_status));
        assertEquals("Sign in to view tasks, or choose phone calendars in widget settings.", text(widget, R.id.widget_empty));
    }

    /**
     * The test waits until the page has received two Google events, and the second must carry an
     * empty error. The credential manager is opened once, and the new session cookie resolves to
     * the account's owner.
     */
    @Test public void nativeGoogleSignInExchangesTheTokenAndReloadsSignedIn() throws Exception {
        ShadowCredentialManager.account = "grace@example.com";
        launch();
        send("{\"type\":\"googleSignIn\"}");
        com.mibera.stubs.JobRunner.idleUntil(() -> page.googleEvents().size() == 2);
        assertEquals("", page.googleEvents().get(1).getString("error"));
        assertEquals(1, ShadowCredentialManager.opened);
        String owner = service.account("grace@example.com").ownerId;
        assertEquals(owner, background(() -> SyncEngine.request("/api/session", "GET", null, SyncEngine.cookie()).getString("ownerId")));
        assertTrue(pendingSync());
    }

    /**
     * With no account on the phone, the page gets an explanatory error and no session cookie is
     * stored.
     */
    @Test public void nativeGoogleSignInTellsThePageWhenThePhoneHasNoAccount() throws Exception {
        launch();
        send("{\"type\":\"googleSignIn\"}");
        com.mibera.stubs.JobRunner.idleUntil(() -> page.googleEvents().size() == 2);
        assertEquals("Add a Google account in Android Settings, then try again.", page.googleEvents().get(1).getString("error"));
        assertNull(SyncEngine.cookie());
    }

    /**
     * Link mode opens the browser with a state and a token in the URL fragment, and stores the
     * state as google_nonce. A callback with the wrong state changes neither the cookie nor the
     * nonce. Only a matching state swaps the cookie and consumes the nonce.
     */
    @Test public void googleLinkOpensTheBrowserAndOnlyAMatchingCallbackSignsIn() throws Exception {
        signIn("link@example.com");
        String before = SyncEngine.cookie();
        launch();
        send("{\"type\":\"googleSignIn\",\"mode\":\"link\",\"purpose\":\"calendar\"}");
        com.mibera.stubs.JobRunner.settle();
        Uri opened = Shadows.shadowOf(activity).getNextStartedActivity().getData();
        // Prefixing the fragment with a dummy scheme and query marker lets Uri parse its state and
        // token as query parameters.
        Uri fragment = Uri.parse("x://fragment/?" + opened.getFragment());
        String state = fragment.getQueryParameter("state"), token = fragment.getQueryParameter("token");
        // The fragment is dropped, so only the start address is compared.
        assertEquals("https://calendar.example/native-auth-start", opened.buildUpon().fragment(null).build().toString());
        assertEquals(state, Store.prefs(app).getString("google_nonce", ""));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zyraplan://auth?state=wrong&token=" + token)));
        com.mibera.stubs.JobRunner.settle();
        assertEquals(before, SyncEngine.cookie());
        assertEquals(state, Store.prefs(app).getString("google_nonce", ""));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zyraplan://auth?state=" + state + "&token=" + token)));
        com.mibera.stubs.JobRunner.settle();
        assertNotEquals(before, SyncEngine.cookie());
        assertFalse(Store.prefs(app).contains("google_nonce"));
    }

    /**
     * The nonce expired 1 ms ago. Even though the state matches, the callback is ignored and the
     * nonce is left in place.
     */
    @Test public void expiredLinkStateIsIgnored() throws Exception {
        launch();
        Store.prefs(app).edit().putString("google_nonce", "n1").putLong("google_nonce_expires", System.currentTimeMillis() - 1).apply();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zyraplan://auth?state=n1&token=" + "a".repeat(32))));
        assertEquals("n1", Store.prefs(app).getString("google_nonce", ""));
    }

    @Test public void completionSoundPlaysOnlyWithWindowFocus() throws Exception {
        // The interruption filter and a nonzero system volume rule out silence caused by the
        // phone's sound settings.
        app.getSystemService(android.app.NotificationManager.class).setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL);
        app.getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_SYSTEM, 5, 0);
        launch();
        controller.windowFocusChanged(false);
        idle(0);
        send("{\"type\":\"completionSound\"}");
        java.lang.reflect.Field sounds = MainActivity.class.getDeclaredField("completionSounds");
        sounds.setAccessible(true);
        // Without window focus the sound player is never created, so the field stays null.
        assertNull(sounds.get(activity));
        controller.windowFocusChanged(true);
        idle(0);
        send("{\"type\":\"completionSound\"}");
        java.lang.reflect.Field pool = CompletionSounds.class.getDeclaredField("pool");
        pool.setAccessible(true);
        org.robolectric.shadows.ShadowSoundPool shadowPool = Shadows.shadowOf((android.media.SoundPool) pool.get(sounds.get(activity)));
        // Loading is completed by hand, and the assertion then requires that the tick was played.
        shadowPool.notifyResourceLoaded(R.raw.completion_tick, true);
        assertTrue(shadowPool.wasResourcePlayed(R.raw.completion_tick));
    }

    @Test public void calendarsOpensThePhoneCalendarSettings() throws Exception {
        launch();
        send("{\"type\":\"calendars\"}");
        // The calendars message must start CalendarSettingsActivity, which the next started
        // activity shows.
        assertEquals(CalendarSettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void pinWidgetAsksTheLauncherOrExplains() throws Exception {
        launch();
        // When the launcher cannot pin widgets, the activity explains the manual steps in a
        // snackbar instead.
        home().setRequestPinAppWidgetSupported(false);
        send("{\"type\":\"pinWidget\",\"kind\":\"tasks\"}");
        assertEquals("Long-press your home screen, then choose Widgets → CalTik.", snackbar());
    }

    /**
     * The id is found in task_items, not only in items. An intent with a date but no id opens that
     * date without an item.
     */
    @Test public void widgetOrNotificationIntentOpensTheItem() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"task_items\":[{\"id\":\"t\",\"title\":\"Pay rent\"}]}"));
        launch();
        send("{\"type\":\"ready\"}");
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("id", "t").putExtra("owner", "o1"));
        assertEquals("Pay rent", page.last("open").getJSONObject("item").getString("title"));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("date", "2026-12-24").putExtra("pane", "tasks"));
        JSONObject dateOnly = page.last("open");
        assertEquals("2026-12-24", dateOnly.getString("date"));
        assertFalse(dateOnly.has("item"));
    }

    @Test public void navigationKeepsTheAppInsideAndTheRestOutside() throws Exception {
        launch();
        WebView view = Page.web(activity);
        // Returning false keeps a same-host address inside the WebView. True hands the address to
        // another app, and the same host on another port also counts as outside.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(view, request("GET", "https://calendar.example/tasks", true)));
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, request("GET", "https://news.example/a", true)));
        assertEquals("https://news.example/a", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, request("GET", "https://calendar.example:8443/x", true)));

        // With no history, back leaves the page; after the user returns, back walks history again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        // The second chooser, opened while the first is still pending, answers the first callback
        // exactly once. Its own callback stays unanswered.
        int[] answers = new int[2];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        ValueCallback<Uri[]> first = value -> answers[0]++, second = value -> answers[1]++;
        web().getWebChromeClient().onShowFileChooser(view, first, params);
        web().getWebChromeClient().onShowFileChooser(view, second, params);
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);

        // A failed main-frame load shows a snackbar saying saved plans are still available in the
        // widgets.
        web().getWebViewClient().onReceivedError(view, request("GET", "https://calendar.example/app", true), null);
        assertEquals("Connection unavailable. Widgets keep your saved plans.", snackbar());
    }
}
