/*
 * Reads a widget row the way a launcher shows it: the texts of its visible text views, in order.
 */
package com.mibera.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Rows {
    private Rows() {}

    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) text.append(text.length() == 0 ? "" : " | ").append(child);
        }
        return text.toString();
    }
}
