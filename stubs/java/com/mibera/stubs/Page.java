/*
 * Plays the web page's part, which can't run under Robolectric: the page's messages go to
 * MainActivity.handle (WebViewFeature.WEB_MESSAGE_LISTENER is off here, so no listener is
 * registered and handle is reached by reflection), and this shadow of the WebView keeps every
 * script the app evaluates, so what the app sends the page through window.MibeRaNative.receive and
 * the Google sign-in events can be read back.
 */
package com.mibera.stubs;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final String RECEIVE = "window.MibeRaNative&&window.MibeRaNative.receive(";
    private static final String GOOGLE = "window.dispatchEvent(new CustomEvent('caltik-google-auth',{detail:";
    public final List<String> scripts = new ArrayList<>();

    @Override @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) { scripts.add(script); }
    }

    public static WebView web(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("web");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    public static Page of(Activity activity) throws Exception { return Shadow.extract(web(activity)); }

    /** Hands the app one message from the page, as its message listener would. */
    public static void send(Activity activity, JSONObject message) throws Exception {
        Method handle = activity.getClass().getDeclaredMethod("handle", JSONObject.class);
        handle.setAccessible(true);
        handle.invoke(activity, message);
    }

    private List<JSONObject> read(String prefix, String suffix) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        synchronized (scripts) {
            for (String script : scripts) if (script.startsWith(prefix) && script.endsWith(suffix))
                found.add(new JSONObject(script.substring(prefix.length(), script.length() - suffix.length())));
        }
        return found;
    }

    /** Everything the app sent through window.MibeRaNative.receive, oldest first. */
    public List<JSONObject> received() throws Exception { return read(RECEIVE, ")"); }

    /** The details of each caltik-google-auth event, oldest first. */
    public List<JSONObject> googleEvents() throws Exception { return read(GOOGLE, "}))"); }

    /** The newest message of this type, or null. */
    public JSONObject last(String type) throws Exception {
        JSONObject found = null;
        for (JSONObject message : received()) if (message.optString("type").equals(type)) found = message;
        return found;
    }
}
