/*
 * Reads and writes a cached web workspace inside the shared Store document. A workspace is
 * accepted only when its ownerId equals the store's non-empty ownerId, so one from another account
 * is neither returned nor saved.
 */
package com.mibera.app;

import android.content.Context;

import org.json.JSONObject;

final class NativeWorkspaceCache {
    private NativeWorkspaceCache() {}

    static JSONObject read(Context context) {
        JSONObject root = Store.read(context);
        JSONObject workspace = root.optJSONObject("web_workspace");
        if (workspace == null) return null;
        String account = root.optString("ownerId");
        if (account.isEmpty() || !workspace.optString("ownerId").equals(account)) return null;
        return workspace;
    }

    static boolean save(Context context, JSONObject workspace) {
        // Locks on Store.class so this read-modify-write cannot interleave with other code holding
        // the same lock; any write failure reports false.
        synchronized (Store.class) {
            JSONObject root = Store.read(context);
            String account = root.optString("ownerId");
            if (workspace == null || account.isEmpty() || !workspace.optString("ownerId").equals(account)) return false;
            try {
                root.put("web_workspace", workspace);
                Store.write(context, root);
                return true;
            } catch (Exception failure) {
                return false;
            }
        }
    }
}
