/*
 * Serves the app's bundled web shell from APK assets for requests to one fixed HTTPS origin,
 * whether they come from the WebView or its service worker client. Non-GET requests, other origins
 * and paths outside an allowlist get null, so WebView loads them as usual. The index page is
 * rewritten to carry the stored launch appearance, and every other allowed file streams straight
 * from the assets.
 */
package com.mibera.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.webkit.ServiceWorkerClientCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

final class NativeShell {
    private NativeShell() {}

    static final class WorkerClient extends ServiceWorkerClientCompat {
        private final Context context;

        WorkerClient(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
            return response(context, request);
        }
    }

    static WebResourceResponse response(Context context, WebResourceRequest request) {
        if (!"GET".equals(request.getMethod())) return null;
        Uri url = request.getUrl();
        Uri origin = Uri.parse("https://calendar.example");
        // Uri.getPort returns -1 when no port is written, so a request that spells out an explicit
        // port does not match the origin and is left alone.
        if (!Objects.equals(url.getScheme(), origin.getScheme())
                || !Objects.equals(url.getHost(), origin.getHost())
                || url.getPort() != origin.getPort()) {
            return null;
        }
        String path = url.getPath();
        // Root, /app and /app/ all map to /index.html, and the .. check then rejects any path that
        // tries to climb out of the shell folder.
        if ("/".equals(path) || "/app".equals(path) || "/app/".equals(path)) path = "/index.html";
        if (path == null || path.contains("..")) return null;
        if (!(path.equals("/index.html") || path.equals("/app.js") || path.equals("/style.css") || path.equals("/manifest.webmanifest")
                || path.startsWith("/icons/") || path.startsWith("/onboarding/") || path.startsWith("/fonts/")
                || path.equals("/sounds/completion-tick.wav"))) return null;
        try {
            // The type comes from the extension, and anything not listed falls through to the
            // manifest type, so /icons/a.svg would also get it.
            String mime = path.endsWith(".html") ? "text/html"
                    : path.endsWith(".js") ? "text/javascript"
                    : path.endsWith(".css") ? "text/css"
                    : path.endsWith(".png") ? "image/png"
                    : path.endsWith(".woff2") ? "font/woff2"
                    : path.endsWith(".wav") ? "audio/wav"
                    : path.endsWith(".txt") ? "text/plain" : "application/manifest+json";
            InputStream source = context.getAssets().open("shell" + path);
            // The page is read fully and its source closed, then a script setting the launch
            // appearance is spliced in front of every copy of the marker tag. If the marker is
            // absent, the page is served unchanged.
            if (path.equals("/index.html")) {
                byte[] bytes;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = source.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    bytes = output.toByteArray();
                } finally {
                    source.close();
                }
                String html = new String(bytes, StandardCharsets.UTF_8);
                String appearance = LaunchAppearance.read(context).toString();
                String launch = "<script>window.MibeRaLaunchAppearance=" + appearance + ";</script>";
                String marker = "<script id=\"appearance-start\">";
                html = html.replace(marker, launch + marker);
                source = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
            }
            return new WebResourceResponse(mime,
                    path.endsWith(".woff2") || path.endsWith(".wav") ? null : StandardCharsets.UTF_8.name(), source);
        } catch (IOException error) {
            return null;
        }
    }
}
