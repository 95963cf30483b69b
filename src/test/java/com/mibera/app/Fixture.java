package com.mibera.app;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.mibera.stubs.CalendarService;
import com.mibera.stubs.JobRunner;
import com.mibera.stubs.Rows;
import com.mibera.stubs.ShadowCredentialManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Shared set-up: each test starts as a fresh app process would, with an empty store. */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixture {
    protected Application app;
    protected CalendarService service;

    @Before public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = CalendarService.start();
        // Work the previous test left queued would read its files back into the store's cache.
        awaitReminders();
        JobRunner.settle();
        clearStoreCache();
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }

    /** Drops Store's in-memory copy, as a new process would start without it. */
    protected static void clearStoreCache() throws Exception {
        Field cache = Store.class.getDeclaredField("cachedJson");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /** Signs in to the calendar service stand-in as the app's Google sign-in does; returns the owner id. */
    protected String signIn(String email) throws Exception {
        return background(() -> SyncEngine.request("/api/auth/sign-in/google-native", "POST",
                new JSONObject().put("googleIdToken", ShadowCredentialManager.idToken(email)), null).getString("ownerId"));
    }

    /** Runs the work on the sync executor while the main looper keeps running, and returns its result. */
    protected static <T> T background(java.util.concurrent.Callable<T> work) throws Exception {
        Future<T> result = SyncEngine.EXECUTOR.submit(work);
        JobRunner.idleUntil(result::isDone);
        return result.get();
    }

    protected static void drain(ExecutorService executor) throws Exception {
        Future<?> marker = executor.submit(() -> { });
        JobRunner.idleUntil(marker::isDone);
    }

    /** Waits for MainActivity's store thread. */
    protected static void awaitCacheIo() throws Exception {
        Field field = MainActivity.class.getDeclaredField("CACHE_IO");
        field.setAccessible(true);
        drain((ExecutorService) field.get(null));
    }

    /** Waits for the debounced reminder reconcile. */
    protected static void awaitReminders() throws Exception {
        Future<?> marker = NativeReminders.QUEUE.schedule(() -> { }, 150, TimeUnit.MILLISECONDS);
        JobRunner.idleUntil(marker::isDone);
    }

    protected ShadowAppWidgetManager home() { return Shadows.shadowOf(AppWidgetManager.getInstance(app)); }

    /** Places a widget of this provider on the home screen, as the launcher binds it. */
    protected int widget(Class<? extends AppWidgetProvider> provider) {
        int id = home().createWidget(provider, R.layout.agenda_widget);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        home().putWidgetInfo(id, info);
        AgendaWidgetProvider.update(app, AppWidgetManager.getInstance(app), id);
        return id;
    }

    protected String text(int widget, int view) {
        TextView found = home().getViewFor(widget).findViewById(view);
        return found.getText().toString();
    }

    /** The first view in this tree that shows exactly this text, or null. */
    protected static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The rows a launcher would show from the widget's list service. */
    protected List<String> rows(Class<? extends RemoteViewsService> service, int widget) {
        return Rows.of(app, service, widget);
    }
}
