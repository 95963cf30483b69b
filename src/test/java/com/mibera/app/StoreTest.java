/*
 * Robolectric tests of Store as it persists the agenda: the agenda file is encrypted with a
 * keystore key and read back after the cache is cleared, and clearing cloud data keeps phone items
 * and preferences while advancing the store generation.
 */
package com.mibera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class StoreTest extends Fixture {
    @Test public void theAgendaIsEncryptedOnDiskAndReadBackWithTheKeystoreKey() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"items\":[{\"id\":\"a\",\"title\":\"Secret dentist\"}]}"));
        // ISO-8859-1 maps every byte to one character, so the search works on arbitrary
        // ciphertext.
        String disk = new String(Files.readAllBytes(new File(app.getFilesDir(), "agenda.enc").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(disk.contains("Secret dentist"));
        // Dropping the cached copy makes the next read decrypt the file from disk.
        clearStoreCache();
        assertEquals("Secret dentist", Store.read(app).getJSONArray("items").getJSONObject(0).getString("title"));
        assertEquals("", Store.prefs(app).getString("status", ""));
    }

    @Test public void clearCloudKeepsPhoneItemsAndPreferences() throws Exception {
        Store.write(app, json("{\"ownerId\":\"o1\",\"preferences\":{\"theme\":\"warm\"},\"items\":[{\"id\":\"a\"}],\"task_items\":[{\"id\":\"t\"}],"
                + "\"phone_items\":[{\"id\":\"p\"}],\"web_workspace\":{\"ownerId\":\"o1\"}}"));
        long generation = Store.generation();
        Store.clearCloud(app);
        JSONObject cleared = Store.read(app);
        // clearCloud advances the generation by exactly one.
        assertEquals(generation + 1, Store.generation());
        assertFalse(cleared.has("ownerId"));
        // The removed owner id survives as last_owner.
        assertEquals("o1", cleared.getString("last_owner"));
        assertEquals("warm", cleared.getJSONObject("preferences").getString("theme"));
        assertEquals("p", cleared.getJSONArray("phone_items").getJSONObject(0).getString("id"));
        // Cloud items and task items are emptied but still present as arrays.
        assertEquals(0, cleared.getJSONArray("items").length() + cleared.getJSONArray("task_items").length());
        assertFalse(cleared.has("web_workspace"));
    }
}
