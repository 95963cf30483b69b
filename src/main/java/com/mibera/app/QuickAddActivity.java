/*
 * Shows a bottom-anchored form for adding one task with an optional date and optional AI
 * instructions, then passes it to SyncEngine.quickAdd on SyncEngine's executor. The click handler
 * snapshots the form on the UI thread and locks the inputs. Results come back through
 * runOnUiThread, which refreshes the widgets and then either closes the screen or waits for a
 * permission result. The key, chosen day, form text and waiting flag are saved to the instance
 * state and read back in onCreate, so a recreated screen keeps its input and sends the same key.
 */
package com.mibera.app;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONObject;

public final class QuickAddActivity extends AppCompatActivity {
    private EditText title;
    private MaterialButton date;
    private MaterialCheckBox aiEnabled;
    private EditText instructions;
    private TextView error;
    private MaterialButton save;
    /**
     * Generated once per screen and reused by every save attempt, including retries after a
     * failure, since nothing reassigns it after onCreate.
     */
    private String key = UUID.randomUUID().toString();
    /**
     * ISO yyyy-mm-dd text of the chosen day, or null for a task without a date.
     */
    private String day = null;
    /**
     * Set true when a saved task needs a reminder, so the permission callback knows to close the
     * screen.
     */
    private boolean waitingForNotifications;

    /**
     * Converts dp to pixels; for example, 24 dp at density 2.75 rounds 66.0 to 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            key = state.getString("key", key);
            day = state.getString("day");
            waitingForNotifications = state.getBoolean("waiting_notifications", false);
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(20), dp(24), dp(20));

        TextView heading = new TextView(this);
        heading.setText("Add a task");
        heading.setTextSize(22);
        page.addView(heading);

        title = new EditText(this);
        title.setSingleLine(false);
        title.setMaxLines(3);
        title.setHint("What do you need to do?");
        title.setMinHeight(dp(56));
        title.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        page.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Try “Buy groceries tomorrow at 5pm”. Tasks without a date stay in Uncompleted.");
        hint.setTextSize(13);
        hint.setPadding(0, dp(8), 0, dp(8));
        page.addView(hint);

        date = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        date.setText(day == null ? "Without a date" : day);
        date.setMinHeight(dp(48));
        page.addView(date);
        date.setOnClickListener(view -> {
            LocalDate today = LocalDate.now();
            // The picker always opens on today, not on the selected day. Its month is zero-based,
            // so the callback adds one before building the ISO date.
            DatePickerDialog picker = new DatePickerDialog(this,
                    (selected, year, month, dayOfMonth) -> {
                        day = LocalDate.of(year, month + 1, dayOfMonth).toString();
                        date.setText(day);
                    }, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
            // The neutral button clears the day, which is then sent as null.
            picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Without a date", (dialog, which) -> {
                day = null;
                date.setText("Without a date");
            });
            picker.show();
        });

        aiEnabled = new MaterialCheckBox(this);
        aiEnabled.setText("AI enabled");
        aiEnabled.setMinHeight(dp(48));
        page.addView(aiEnabled);
        TextView aiHint = new TextView(this);
        aiHint.setText("Your connected AI agent can pick up this task and report its result.");
        aiHint.setTextSize(13);
        aiHint.setPadding(0, 0, 0, dp(8));
        page.addView(aiHint);
        instructions = new EditText(this);
        instructions.setHint("Instructions for AI");
        instructions.setContentDescription("Instructions for AI");
        instructions.setMinLines(2);
        instructions.setMaxLines(4);
        instructions.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        instructions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        page.addView(instructions);
        // The listener is attached before the restored checked state is applied below, so
        // restoring a checked box also reveals the hint and instructions. Both start hidden.
        aiEnabled.setOnCheckedChangeListener((view, enabled) -> {
            aiHint.setVisibility(enabled ? View.VISIBLE : View.GONE);
            instructions.setVisibility(enabled ? View.VISIBLE : View.GONE);
        });
        aiHint.setVisibility(View.GONE);
        instructions.setVisibility(View.GONE);
        if (state != null) {
            title.setText(state.getString("title", ""));
            instructions.setText(state.getString("instructions", ""));
            aiEnabled.setChecked(state.getBoolean("ai_enabled", false));
        }
        title.setId(R.id.quick_task_title);
        aiEnabled.setId(R.id.quick_task_ai_enabled);
        instructions.setId(R.id.quick_task_ai_instructions);

        error = new TextView(this);
        error.setTextSize(14);
        error.setVisibility(View.GONE);
        page.addView(error);

        save = new MaterialButton(this);
        save.setText("Add task");
        save.setMinHeight(dp(48));
        page.addView(save);
        MaterialButton cancel = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        cancel.setText("Cancel");
        page.addView(cancel);
        cancel.setOnClickListener(view -> finish());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // Width fills the screen and height wraps the form, with the window pinned to the bottom
        // edge.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        title.requestFocus();
        // The keyboard request runs 250 ms after focus is requested rather than at once.
        title.postDelayed(() -> {
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
        }, 250);

        save.setId(R.id.quick_task_save);
        save.setOnClickListener(view -> {
            // Blank or whitespace-only titles stop here with a field error and no request.
            String description = title.getText().toString().trim();
            if (description.isEmpty()) {
                title.setError("Enter a task.");
                return;
            }
            // All inputs stay disabled until the request ends, so the form cannot be edited or
            // resubmitted in between.
            save.setEnabled(false);
            date.setEnabled(false);
            title.setEnabled(false);
            aiEnabled.setEnabled(false);
            instructions.setEnabled(false);
            error.setVisibility(View.GONE);
            save.setText("Saving…");
            // View values, the day, the key and the cookie are captured on the UI thread before
            // the background task runs.
            String selectedDay = day;
            String saveKey = key;
            String cookie = SyncEngine.cookie();
            // Instructions are sent whatever the checkbox state; markAi carries whether AI is on.
            String ai = instructions.getText().toString();
            boolean markAi = aiEnabled.isChecked();
            SyncEngine.EXECUTOR.execute(() -> {
                try {
                    JSONObject response = SyncEngine.quickAdd(this, description,
                            selectedDay, saveKey, cookie, markAi, ai);
                    JSONObject task = response.optJSONObject("task");
                    // A reminder is due only when the returned task has a non-null date, time and
                    // reminder_minutes. A missing task counts as none.
                    boolean needsNotification = task != null
                            && !task.isNull("date")
                            && !task.isNull("time")
                            && !task.isNull("reminder_minutes");
                    runOnUiThread(() -> {
                        AgendaWidgetProvider.updateAll(this);
                        waitingForNotifications = needsNotification;
                        // When NativeReminders.request returns true, the screen stays open showing
                        // Saved and closes from onRequestPermissionsResult; otherwise it closes
                        // now.
                        if (needsNotification && NativeReminders.request(this, false)) {
                            save.setText("Saved");
                        } else {
                            finish();
                        }
                    });
                } catch (Exception failure) {
                    runOnUiThread(() -> {
                        // Skips the UI update once the screen is closing.
                        if (isFinishing()) return;
                        // HTTP failures get a fixed sign-in or connection message, and other
                        // errors show their own message.
                        error.setText(failure instanceof SyncEngine.HttpFailure
                                ? "Could not save. Sign in or check your connection, then try again."
                                : failure.getMessage());
                        error.setVisibility(View.VISIBLE);
                        // Every input is re-enabled, and the same key is kept for the retry.
                        save.setEnabled(true);
                        date.setEnabled(true);
                        title.setEnabled(true);
                        aiEnabled.setEnabled(true);
                        instructions.setEnabled(true);
                        save.setText("Try again");
                    });
                }
            });
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only NativeReminders.PERMISSION_REQUEST results are handled. NativeReminders.changed
        // runs, and the screen closes if it was held open waiting.
        if (code == NativeReminders.PERMISSION_REQUEST) {
            NativeReminders.changed(this);
            if (waitingForNotifications) finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The waiting flag is saved so that a screen recreated while the permission dialog is up
        // still closes on its result.
        state.putBoolean("waiting_notifications", waitingForNotifications);
        state.putString("key", key);
        state.putString("day", day);
        state.putString("title", title.getText().toString());
        state.putBoolean("ai_enabled", aiEnabled.isChecked());
        state.putString("instructions", instructions.getText().toString());
        super.onSaveInstanceState(state);
    }
}
