/*
 * Builds a widget's settings screen in code: the list mode of an agenda widget (a task widget
 * switches modes with its own tabs), how many days it lists, its theme, and a way to the phone
 * calendar settings. Save writes the per-widget preferences that the widget reads, redraws that
 * widget and returns RESULT_OK with its id, as a configure activity must.
 */
package com.mibera.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

/**
 * Every view is added to one vertical layout in call order, so the order of calls in onCreate is
 * the order on screen.
 */
public final class WidgetConfigurationActivity extends AppCompatActivity {
    /**
     * MODES and MODE_LABELS are parallel: index i is stored as MODES[i], shown as MODE_LABELS[i],
     * and gets radio id i + 1.
     */
    private static final String[] MODES = {"tasks", "starred", "completed"}, MODE_LABELS = {"Today", "Starred", "Completed"};
    /**
     * These strings serve as both the stored values and the labels. Days are kept as an int, and
     * save turns the chosen string back with parseInt.
     */
    private static final String[] DAYS = {"1", "3", "7", "14"};
    private static final String[] THEMES = {"app", "system", "light", "dark", "warm", "midnight"}, THEME_LABELS = {"Same as the app", "System", "Light", "Dark", "Warm", "Midnight"};
    private LinearLayout layout;
    private int widgetId;

    /**
     * Converts dp to whole pixels for the current density. At density 2.75, for example, 48 dp is
     * 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Adds to layout, so it can only run once onCreate has created it. The size is in sp,
     * setTextSize's default unit.
     */
    private void text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(12), 0, dp(4));
        layout.addView(view);
    }

    /** Adds one radio button per value, with the stored value checked, and returns the group. */
    private RadioGroup choices(String[] values, String[] labels, String current) {
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < values.length; i++) {
            MaterialRadioButton option = new MaterialRadioButton(this);
            // Ids start at 1 so that index 0 is distinct from the -1 returned when nothing is
            // checked. Ids repeat from group to group, so they are only read through their own
            // group.
            option.setId(i + 1);
            option.setText(labels[i]);
            option.setMinHeight(dp(48));
            group.addView(option);
            // A stored value that is not in values leaves nothing checked, and save then writes
            // the fallback.
            if (values[i].equals(current)) group.check(i + 1);
        }
        layout.addView(group);
        return group;
    }

    /**
     * Turns the checked id back into an index. Checking Starred (id 2) gives index 1, "starred".
     * Nothing checked gives -1 - 1 = -2, so the fallback is returned.
     */
    private static String chosen(RadioGroup group, String[] values, String fallback) {
        int index = group.getCheckedRadioButtonId() - 1;
        return index >= 0 && index < values.length ? values[index] : fallback;
    }

    private MaterialButton button(String label) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label);
        button.setMinHeight(dp(48));
        layout.addView(button);
        return button;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Backing out without saving leaves a new widget unplaced, as the launcher expects.
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // With no widget id there is nothing to configure, so the activity closes with
        // RESULT_CANCELED.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        // The provider's class name picks the layout. When the manager has no info for the id, the
        // screen shows the agenda choices.
        boolean taskWidget = info != null && info.provider.getClassName().endsWith("TaskWidgetProvider");
        ScrollView scroll = new ScrollView(this); layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(16), dp(24), dp(24)); scroll.addView(layout); setContentView(scroll);
        // Pads the scroll view by the system bars, so the first and last controls are not drawn
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> { Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
        text("Widget settings", 24, true);
        RadioGroup mode = null, days = null;
        if (!taskWidget) {
            text("Show", 16, true);
            mode = choices(MODES, MODE_LABELS, Store.prefs(this).getString("widget_mode_" + widgetId, "tasks"));
            text("Days to list", 16, true);
            // The stored int becomes a string so that choices can match it against DAYS; the
            // default 7 checks "7".
            days = choices(DAYS, DAYS, String.valueOf(Store.prefs(this).getInt("widget_days_" + widgetId, 7)));
        }
        text("Theme", 16, true);
        RadioGroup theme = choices(THEMES, THEME_LABELS, Store.prefs(this).getString("widget_theme_" + widgetId, "app"));
        button("Phone calendars").setOnClickListener(v -> startActivity(new Intent(this, CalendarSettingsActivity.class)));
        // mode and days are reassigned above, so the lambda captures these final copies. Both are
        // null for a task widget.
        RadioGroup modeChoice = mode, daysChoice = days;
        button("Save").setOnClickListener(v -> {
            // The theme is always written. Mode and days are only written for an agenda widget, so
            // a task widget's keys are left as they are.
            SharedPreferences.Editor edit = Store.prefs(this).edit().putString("widget_theme_" + widgetId, chosen(theme, THEMES, "app"));
            if (modeChoice != null) edit.putString("widget_mode_" + widgetId, chosen(modeChoice, MODES, "tasks"))
                    .putInt("widget_days_" + widgetId, Integer.parseInt(chosen(daysChoice, DAYS, "7")));
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // update below already reads the new values.
            edit.apply();
            AgendaWidgetProvider.update(this, AppWidgetManager.getInstance(this), widgetId);
            // Returning RESULT_OK with the widget id tells the launcher to keep the widget,
            // overriding the cancel set at start.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });
    }
}
