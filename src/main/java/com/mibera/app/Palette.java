/*
 * Builds a five-colour theme from stored settings, then adjusts the text, accent and secondary
 * colours until each meets a minimum contrast ratio against the background.
 */
package com.mibera.app;

import org.json.JSONObject;

public final class Palette {
    public final int background, text, accent, secondary, line;
    public Palette(JSONObject root, boolean system, String fallback) {
        // A fallback of app defers to the stored theme, which defaults to light. System then picks
        // dark when the flag is true, and unknown modes keep the light values.
        String source = fallback.equals("app") ? root.optString("theme", "light") : fallback;
        String mode = source.equals("system") ? system ? "dark" : "light" : source;
        String bg = "#ffffff", fg = "#20212b", accentColor = "#5946bc";
        if (mode.equals("dark")) { bg = "#15161b"; fg = "#f1f2f7"; accentColor = "#c0b3ff"; }
        if (mode.equals("warm")) { bg = "#fbf7f0"; fg = "#352b24"; accentColor = "#8e5737"; }
        if (mode.equals("midnight")) { bg = "#0d1726"; fg = "#f2f6ff"; accentColor = "#94baff"; }
        if (mode.equals("custom") && root.optJSONObject("customTheme") != null) {
            JSONObject custom = root.optJSONObject("customTheme");
            bg = custom.optString("background", bg);
            fg = custom.optString("text", fg);
            accentColor = custom.optString("accent", accentColor);
        }
        background = parse(bg, 0xffffffff);
        // Text needs a ratio of 7, and accent and secondary need 4.5. Line is a faint 14% blend
        // toward text and is not adjusted.
        text = readable(parse(fg, 0xff20212b), background, 7);
        accent = readable(parse(accentColor, 0xff5946bc), background, 4.5);
        secondary = readable(mix(background, text, .68), background, 4.5);
        line = mix(background, text, .14);
    }
    /**
     * Only # plus exactly six hex digits is accepted; shorthand or alpha forms give the fallback,
     * and the result is forced fully opaque.
     */
    public static int parse(String hex, int fallback) {
        if (!hex.matches("#[a-fA-F0-9]{6}")) return fallback;
        return (int) (0xff000000L | Long.parseLong(hex.substring(1), 16));
    }
    public static double luminance(int colour) {
        double[] weights = {.2126, .7152, .0722};
        double value = 0;
        for (int i = 0; i < 3; i++) {
            double channel = ((colour >> (16 - i * 8)) & 255) / 255.0;
            value += (channel <= .04045 ? channel / 12.92 : Math.pow((channel + .055) / 1.055, 2.4)) * weights[i];
        }
        return value;
    }
    public static double contrast(int one, int two) {
        double a = luminance(one), b = luminance(two);
        // The ratio ranges from 1 for equal colours to 21 for black on white, since (1 + .05) / (0
        // + .05) = 21.
        return (Math.max(a, b) + .05) / (Math.min(a, b) + .05);
    }
    public static int mix(int first, int second, double amount) {
        int result = 0xff000000;
        for (int i = 0; i < 3; i++) {
            int shift = 16 - i * 8;
            int a = (first >> shift) & 255, b = (second >> shift) & 255;
            // Each channel is blended linearly, so mixing a channel of 255 toward 0 by .14 gives
            // round(219.3) = 219.
            result |= (int) Math.round(a + (b - a) * amount) << shift;
        }
        return result;
    }
    public static int readable(int colour, int background, double minimum) {
        if (contrast(colour, background) >= minimum) return colour;
        // Moves toward black or white, whichever contrasts more with the background, in 1% steps
        // and returns the first blend that passes. Step 100 equals the target itself.
        int target = contrast(0xff000000, background) > contrast(0xffffffff, background) ? 0xff000000 : 0xffffffff;
        for (int step = 1; step <= 100; step++) {
            int candidate = mix(colour, target, step / 100.0);
            if (contrast(candidate, background) >= minimum) return candidate;
        }
        return target;
    }
}
