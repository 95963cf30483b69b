/*
 * Stand-in for the app's calendar service at https://calendar.example, which can't be had here.
 * A small HTTPS server on 127.0.0.1:443 that keeps accounts, session cookies, tasks, uploaded phone
 * calendars and one-time tokens in memory and does the work of each call the app makes. The host
 * name reaches it through stubs/hosts (-Djdk.net.hosts.file); its key is stubs/calendar.example.p12,
 * which is also the JVM's trust store. Runs and tests seed accounts, tasks and reminders through
 * account(), task() and reminder().
 */
package com.mibera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarService {
    public static final String CLIENT_ID = "1000-calendar-stand-in.apps.googleusercontent.com";
    private static final String HOLDER = "com.mibera.stubs.CalendarService.server";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CalendarService running;

    public static final class Account {
        public final String ownerId, email;
        public final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        public final Map<String, JSONObject> calendars = new LinkedHashMap<>();
        public final JSONArray reminders = new JSONArray();
        public final JSONObject preferences = new JSONObject();
        public boolean googleLinked;

        Account(String ownerId, String email) { this.ownerId = ownerId; this.email = email; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> oneTimeTokens = new HashMap<>();

    /** Starts the stand-in once; a server left by an earlier Robolectric sandbox is stopped first. */
    public static synchronized CalendarService start() throws Exception {
        if (running != null) return running;
        Object previous = System.getProperties().get(HOLDER);
        if (previous instanceof HttpsServer) ((HttpsServer) previous).stop(0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/calendar.example.p12"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        CalendarService service = new CalendarService();
        server.createContext("/", service::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "calendar-service"); thread.setDaemon(true); return thread; }));
        server.start();
        System.getProperties().put(HOLDER, server);
        running = service;
        return service;
    }

    /** The account for this email, made on first use. */
    public synchronized Account account(String email) {
        return accounts.computeIfAbsent(email.toLowerCase(Locale.ROOT), key -> new Account("user-" + (accounts.size() + 1) + "-" + Integer.toHexString(key.hashCode()), key));
    }

    /** Seeds a task for the account: a copy of the given fields with a revision and the defaults. */
    public synchronized JSONObject task(Account account, JSONObject fields) throws Exception {
        JSONObject task = new JSONObject(fields.toString());
        if (!task.has("id")) task.put("id", "task-" + token(12));
        task.put("kind", "task").put("revision", task.optInt("revision", 1)).put("completed", task.optBoolean("completed"))
                .put("starred", task.optBoolean("starred"));
        if (!task.has("date")) task.put("date", JSONObject.NULL);
        if (!task.has("time")) task.put("time", JSONObject.NULL);
        account.tasks.put(task.getString("id"), task);
        return task;
    }

    public synchronized void reminder(Account account, JSONObject reminder) { account.reminders.put(reminder); }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) value.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return value.toString();
    }

    private static final class Reply extends Exception {
        final int status;
        Reply(int status, String message) { super(message); this.status = status; }
    }

    private void serve(HttpExchange exchange) {
        int status = 200;
        JSONObject body;
        String cookie = null;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject request = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) {
                Account session = sessions.get(sessionCookie(exchange.getRequestHeaders().getFirst("Cookie")));
                String[] signedIn = new String[1];
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), request, session, signedIn);
                cookie = signedIn[0];
            }
        } catch (Reply reply) {
            status = reply.status;
            body = new JSONObject();
            try { body.put("message", reply.getMessage()); } catch (Exception ignored) { }
        } catch (Exception error) {
            status = 400;
            body = new JSONObject();
            try { body.put("message", "Bad request: " + error.getMessage()); } catch (Exception ignored) { }
        }
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/; Secure; HttpOnly");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String sessionCookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session")) return pair[1];
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private String signIn(Account account) {
        String id = token(40);
        sessions.put(id, account);
        return id;
    }

    private static Account required(Account session) throws Reply {
        if (session == null) throw new Reply(401, "Sign in first.");
        return session;
    }

    /** The email claim of an ID token (header.payload.signature, the payload base64url JSON). */
    private static String email(String idToken) throws Reply {
        try {
            String email = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8)).getString("email");
            if (!email.contains("@")) throw new IllegalArgumentException();
            return email;
        } catch (Exception error) {
            throw new Reply(401, "Google sign-in could not be verified.");
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject request, Account session, String[] signedIn) throws Exception {
        String route = method + " " + path;
        if (route.equals("GET /api/session")) return new JSONObject().put("ownerId", required(session).ownerId);
        if (route.equals("GET /api/account-config")) return new JSONObject().put("nativeGoogle", new JSONObject().put("clientId", CLIENT_ID));
        if (route.equals("POST /api/auth/sign-in/google-native")) {
            Account account = account(email(request.optString("googleIdToken")));
            account.googleLinked = true;
            signedIn[0] = signIn(account);
            return new JSONObject().put("ownerId", account.ownerId);
        }
        if (route.equals("POST /api/auth/link/google-native")) {
            Account account = required(session);
            email(request.optString("googleIdToken"));
            account.googleLinked = true;
            return new JSONObject().put("ownerId", account.ownerId).put("linked", true);
        }
        if (route.equals("GET /api/auth/one-time-token/generate")) {
            String value = token(32);
            oneTimeTokens.put(value, required(session));
            return new JSONObject().put("token", value);
        }
        if (route.equals("POST /api/auth/one-time-token/verify")) {
            Account account = oneTimeTokens.remove(request.optString("token"));
            if (account == null) throw new Reply(401, "This sign-in link has expired.");
            signedIn[0] = signIn(account);
            return new JSONObject().put("ownerId", account.ownerId);
        }
        if (route.equals("POST /api/capture/parse")) { required(session); return parse(request); }
        if (route.equals("POST /api/tasks")) {
            Account account = required(session);
            String id = request.getString("id");
            JSONObject task = account.tasks.get(id);
            return new JSONObject().put("task", task != null ? task : task(account, request));
        }
        Matcher occurrence = Pattern.compile("/api/tasks/([^/]+)/occurrences/([^/]+)").matcher(path);
        Matcher single = Pattern.compile("/api/tasks/([^/]+)").matcher(path);
        if (method.equals("PATCH") && (occurrence.matches() || single.matches())) {
            Account account = required(session);
            JSONObject task = null;
            if (occurrence.matches()) {
                for (JSONObject candidate : account.tasks.values())
                    if (candidate.optString("series_id").equals(occurrence.group(1)) && candidate.optString("occurrence_date").equals(occurrence.group(2))) task = candidate;
            } else task = account.tasks.get(single.group(1));
            if (task == null) throw new Reply(404, "Task not found.");
            if (task.getInt("revision") != request.getInt("revision")) throw new Reply(409, "Task changed.");
            task.put("completed", request.getBoolean("completed")).put("revision", task.getInt("revision") + 1);
            return new JSONObject().put("task", task);
        }
        if (path.equals("/api/calendars/android") && method.equals("PUT")) {
            Account account = required(session);
            String device = request.getString("device_id");
            JSONObject previous = account.calendars.get(device);
            JSONObject calendar = new JSONObject().put("id", previous != null ? previous.getString("id") : "calendar-" + token(10))
                    .put("name", request.optString("name")).put("content", request.getString("content"));
            account.calendars.put(device, calendar);
            return new JSONObject().put("id", calendar.getString("id"));
        }
        if (path.equals("/api/calendars/android") && method.equals("DELETE")) {
            required(session).calendars.remove(request.getString("device_id"));
            return new JSONObject().put("deleted", true);
        }
        if (route.equals("GET /api/android/snapshot")) {
            Account account = required(session);
            LocalDate from = LocalDate.parse(query.get("from")), to = LocalDate.parse(query.get("to"));
            JSONArray items = new JSONArray(), all = new JSONArray();
            for (JSONObject task : account.tasks.values()) {
                all.put(task);
                String date = task.isNull("date") ? "" : task.optString("date");
                if (date.isEmpty() || !LocalDate.parse(date).isBefore(from) && !LocalDate.parse(date).isAfter(to)) items.put(task);
            }
            return new JSONObject().put("ownerId", account.ownerId).put("items", items).put("task_items", all)
                    .put("reminders", account.reminders).put("preferences", account.preferences);
        }
        throw new Reply(404, "Not found.");
    }

    /**
     * Takes a date word (today, tomorrow) and a time ("at 5pm", "at 5:30pm", "at 17:30") out of the
     * text; the date is read in the given zone, default_date stands when no date is named.
     */
    static JSONObject parse(JSONObject request) throws Exception {
        String text = request.optString("text");
        ZoneId zone;
        try { zone = ZoneId.of(request.optString("timezone", "UTC")); } catch (Exception invalid) { zone = ZoneId.of("UTC"); }
        Object date = request.isNull("default_date") || request.optString("default_date").isEmpty() ? JSONObject.NULL : request.optString("default_date");
        Matcher day = Pattern.compile("(?i)\\b(today|tomorrow)\\b").matcher(text);
        if (day.find()) {
            date = LocalDate.now(zone).plusDays(day.group(1).equalsIgnoreCase("tomorrow") ? 1 : 0).toString();
            text = text.substring(0, day.start()) + text.substring(day.end());
        }
        Object time = JSONObject.NULL;
        Matcher clock = Pattern.compile("(?i)\\bat\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?\\b").matcher(text);
        if (clock.find()) {
            int hour = Integer.parseInt(clock.group(1)), minute = clock.group(2) == null ? 0 : Integer.parseInt(clock.group(2));
            String half = clock.group(3) == null ? "" : clock.group(3).toLowerCase(Locale.ROOT);
            if (half.equals("pm") && hour < 12) hour += 12;
            if (half.equals("am") && hour == 12) hour = 0;
            if (hour < 24 && minute < 60) {
                time = String.format(Locale.ROOT, "%02d:%02d", hour, minute);
                text = text.substring(0, clock.start()) + text.substring(clock.end());
            }
        }
        String title = text.replaceAll("\\s+", " ").trim();
        JSONArray warnings = new JSONArray();
        if (title.isEmpty()) warnings.put("No task title was found.");
        return new JSONObject().put("task", new JSONObject().put("title", title).put("date", date).put("time", time)).put("warnings", warnings);
    }
}
