/*
 * Keeps the agenda as AES-GCM encrypted JSON in the files directory, with a key from the Android
 * keystore and the plaintext cached in memory. write encrypts, atomically replaces the file,
 * updates the cache and notifies NativeReminders; read serves copies from the cache or the file;
 * clearCloud wipes synced items but keeps local ones.
 */
package com.mibera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    /**
     * The key and plaintext caches are static and shared by every caller in the process; read,
     * write and clearCloud synchronize on the class.
     */
    private static SecretKey cachedKey;
    private static String cachedJson;
    /**
     * Counts clearCloud calls in this process.
     */
    private static long generation;

    public static synchronized long generation() {
        return generation;
    }

    private static SecretKey key() throws Exception {
        // Loads the key under its alias, or generates an AES-GCM key without padding the first
        // time.
        if (cachedKey != null) return cachedKey;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("calendar-star-widget")) {
            cachedKey = (SecretKey) store.getKey("calendar-star-widget", null);
            return cachedKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("calendar-star-widget",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        cachedKey = generator.generateKey();
        return cachedKey;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("calendar-star", Context.MODE_PRIVATE);
    }

    public static synchronized JSONObject read(Context context) {
        try {
            // Each call returns a fresh JSONObject, so callers can modify it without touching the
            // cache.
            if (cachedJson != null) return new JSONObject(cachedJson);
            byte[] bytes = new AtomicFile(new File(context.getFilesDir(),
                "agenda.enc")).readFully();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The file layout is a 12-byte IV followed by ciphertext with a 128-bit tag.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Arrays.copyOfRange(bytes, 0, 12)));
            cachedJson = new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)),
                StandardCharsets.UTF_8);
            return new JSONObject(cachedJson);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    public static synchronized void write(Context context, JSONObject agenda) {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "agenda.enc"));
        FileOutputStream output = null;
        try {
            String json = agenda.toString();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one, which is written first, as
            // read expects.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            output = file.startWrite();
            output.write(cipher.getIV());
            output.write(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
            file.finishWrite(output);
            cachedJson = json;
            NativeReminders.changed(context);
        } catch (Exception error) {
            // A failed write discards the temporary output and leaves the old file and the cache
            // unchanged.
            if (output != null) file.failWrite(output);
            prefs(context).edit().putString("status",
                "Open the app to refresh this widget.").apply();
        }
    }

    public static synchronized void clearCloud(Context context) {
        NativeReminders.clear(context);
        generation++;
        JSONObject previous = read(context);
        JSONObject next = new JSONObject();
        try {
            // Keeps the owner as last_owner but drops ownerId and empties items and task_items, so
            // ReminderPlan.entries plans nothing until a new owner is written.
            next.put("last_owner", previous.optString("ownerId", previous.optString("last_owner")));
            next.put("preferences", previous.optJSONObject("preferences"));
            next.put("phone_items", previous.optJSONArray("phone_items"));
            next.put("items", new JSONArray());
            next.put("task_items", new JSONArray());
        } catch (Exception ignored) {
        }
        write(context, next);
    }

    public static Set<String> selected(Context context) {
        // Copies the stored set, because sets returned by SharedPreferences must not be modified.
        return new HashSet<>(prefs(context).getStringSet("calendars", new HashSet<>()));
    }

    public static String deviceId(Context context) {
        String value = prefs(context).getString("device_id", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is on disk before it is returned.
            prefs(context).edit().putString("device_id", value).commit();
        }
        return value;
    }

    public static void status(Context context, String message) {
        prefs(context).edit().putString("status", message).apply();
    }

    private Store() {
    }
}
