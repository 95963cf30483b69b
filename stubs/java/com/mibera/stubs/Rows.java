/*
 * Reads a widget's rows the way a launcher shows them: from its list service, each row as the texts
 * of its visible text views, in order.
 */
package com.mibera.stubs;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public final class Rows {
    private Rows() {}

    /** The rows a launcher would show from this widget's list service. */
    public static List<String> of(Context context, Class<? extends RemoteViewsService> service, int widget) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        factory.onCreate();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) rows.add(text(factory.getViewAt(i).apply(context, null)));
        return rows;
    }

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
