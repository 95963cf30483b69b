/*
 * Normalizes and stores the launch appearance: a theme name from a fixed list plus three custom
 * colours, kept as a JSON string in Store preferences. read() and save() both pass through
 * clean(), so stored and returned objects always have the same shape, with defaults filling any
 * gaps.
 */
package com.mibera.app;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;

final class LaunchAppearance {
    private LaunchAppearance(){}

    static JSONObject clean(JSONObject input) {
        JSONObject result=new JSONObject();
        JSONObject raw=input;
        JSONObject custom=new JSONObject();
        try{
            String theme=raw==null?"system":raw.optString("theme","system");
            // Any theme name not on the list falls back to "system".
            if(!Arrays.asList("light","dark","warm","midnight","system","custom").contains(theme))theme="system";
            result.put("theme",theme);
            JSONObject source=raw==null?null:raw.optJSONObject("customTheme");
            String[] keys={"background","text","accent"},defaults={"#ffffff","#20212b","#5946bc"};
            for(int i=0;i<3;i++){
                String value=source==null?defaults[i]:source.optString(keys[i],defaults[i]);
                // Only #rrggbb values are kept; "#fff" or "red" is replaced by the default for
                // that key.
                custom.put(keys[i],value.matches("#[a-fA-F0-9]{6}")?value:defaults[i]);
            }
            result.put("customTheme",custom);
        }catch(Exception ignored){}
        return result;
    }

    static JSONObject read(Context context) {
        // Stored text that is not valid JSON gives clean(null): the system theme and the default
        // colours.
        try{return clean(new JSONObject(Store.prefs(context).getString("launch_appearance","{}")));}
        catch(Exception error){return clean(null);}
    }

    static void save(Context context,JSONObject input) {
        Store.prefs(context).edit().putString("launch_appearance",clean(input).toString()).apply();
    }
}
