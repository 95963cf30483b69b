/*
 * Keeps the system's single reminder alarm and the posted notifications in step with the stored
 * calendar data. Calls to changed() are debounced onto the single-thread QUEUE. There reconcile()
 * rebuilds the plan from Store.read and the local overrides, withdraws notifications no longer
 * planned, refreshes those still shown, and posts due ones when run from fire(). It then arms one
 * alarm for the next unseen entry. Delivered keys are kept in preferences so each key is posted
 * once, and show() re-reads the store under the Store lock before posting. Helpers report and
 * request the permissions delivery needs.
 */
package com.mibera.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** OS-backed reminders scheduled with alarms and posted as notifications without opening the app. */
public final class NativeReminders {
    public static final String CHANNEL = "calendar_reminders_chime_v1";
    public static final String ACTION = "com.mibera.REMINDER";
    public static final int PERMISSION_REQUEST = 7420;
    /**
     * Prefix of every reminder notification tag. Every reminder uses notification id 7422, so the
     * tag alone tells entries apart, and reconcile() and clear() treat any active notification
     * with this prefix as their own.
     */
    private static final String TAG = "zyraplan-reminder-";
    /**
     * Every reconcile runs on this one thread, so two never overlap; fire() and the debounced
     * changed() both post here.
     */
    static final ScheduledExecutorService QUEUE = Executors.newSingleThreadScheduledExecutor();
    /**
     * The debounced reconcile still waiting to run; replaced on every changed() call, under the
     * class lock.
     */
    private static ScheduledFuture<?> queued;

    private NativeReminders() {}

    public static void channel(Context context) { ReminderSounds.ensure(context); }

    /**
     * True only when a reminder would actually reach the user: notifications are on for the app,
     * the channel exists and is not blocked, and on API 33 and above POST_NOTIFICATIONS has been
     * granted.
     */
    public static boolean enabled(Context context) {
        NotificationChannel channel = ReminderSounds.ensure(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Below API 31 exact alarms need no grant; from API 31 on, canScheduleExactAlarms decides.
     */
    public static boolean exact(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        return alarms != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms());
    }

    /**
     * Builds the notificationStatus message; any failure gives an empty object instead of an
     * exception.
     */
    public static JSONObject status(Context context) {
        try {
            NotificationChannel channel = ReminderSounds.ensure(context);
            return new JSONObject().put("type", "notificationStatus").put("supported", true)
                    .put("enabled", enabled(context)).put("exact", exact(context)).put("soundSupported", true)
                    .put("soundName", ReminderSounds.name(context, channel))
                    .put("soundSilent", channel == null || channel.getSound() == null)
                    .put("soundBlocked", channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE);
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Returns true only when the runtime permission dialog was just launched, so the caller can
     * wait for the PERMISSION_REQUEST result; every other path returns false.
     */
    public static boolean request(AppCompatActivity activity, boolean manual) {
        channel(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Automatic requests ask at most once, recorded in the notification_permission_asked
            // preference.
            if (!manual && Store.prefs(activity).getBoolean("notification_permission_asked", false)) return false;
            // After an earlier ask, if no rationale can be shown the system usually won't show the
            // dialog again, so a manual request opens the app's notification settings instead.
            if (manual && Store.prefs(activity).getBoolean("notification_permission_asked", false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                return false;
            }
            Store.prefs(activity).edit().putBoolean("notification_permission_asked", true).apply();
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            return true;
        }
        // With the permission in place, a manual request opens the first missing piece:
        // notification settings if delivery is off, otherwise the exact-alarm screen on API 31 and
        // above.
        if (manual && !enabled(activity)) activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        else if (manual && !exact(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + activity.getPackageName())));
        // Reschedules on every path that does not open the dialog, so the current permission state
        // takes effect.
        changed(activity);
        return false;
    }

    /**
     * Each call cancels the waiting reconcile (without interrupting one already running) and
     * schedules a new one 100 ms out, so a burst of changes leads to one reconcile. Only the
     * application context is kept by the queued task.
     */
    public static synchronized void changed(Context context) {
        Context app = context.getApplicationContext();
        if (queued != null) queued.cancel(false);
        queued = QUEUE.schedule(() -> reconcile(app, false), 100, TimeUnit.MILLISECONDS);
    }

    /**
     * The request code, action and component never change, so this PendingIntent always names the
     * same single alarm; FLAG_UPDATE_CURRENT reuses it, and reconcile() and clear() cancel it
     * through the same call.
     */
    private static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, 7421, new Intent(context, ReminderReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * local_reminders maps owner|id to minutes or JSON null; unreadable JSON counts as having no
     * overrides.
     */
    private static JSONObject overrides(Context context) {
        try { return new JSONObject(Store.prefs(context).getString("local_reminders", "{}")); } catch (Exception ignored) { return new JSONObject(); }
    }

    private static JSONObject delivered(Context context, long now) {
        JSONObject value;
        try { value = new JSONObject(Store.prefs(context).getString("delivered_reminders", "{}")); } catch (Exception ignored) { value = new JSONObject(); }
        // Drops keys whose stored time is more than 35 days (35 × 86,400,000 ms) before now, so
        // the record stays bounded; a value that is not a number reads as 0 and is dropped too.
        Iterator<String> keys = value.keys(); while (keys.hasNext()) if (value.optLong(keys.next()) < now - 35L * 86_400_000L) keys.remove();
        return value;
    }

    /**
     * Called for the alarm: runs a reconcile that may post due reminders, and runs done afterwards
     * even if reconcile throws.
     */
    public static void fire(Context context, Runnable done) {
        QUEUE.execute(() -> {
            try { reconcile(context, true); } finally { done.run(); }
        });
    }

    private static void reconcile(Context context, boolean dueNow) {
        try {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            if (alarms == null) return;
            // The alarm is cancelled first, so any exit below that does not re-arm it leaves no
            // alarm set.
            PendingIntent pending = alarm(context); alarms.cancel(pending);
            JSONObject root = Store.read(context);
            long now = System.currentTimeMillis();
            List<ReminderPlan.Entry> schedule = ReminderPlan.entries(root, overrides(context), now);
            JSONObject seen = delivered(context, now);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Indexes the plan by notification tag, so active notifications can be matched against
            // it.
            Map<String, ReminderPlan.Entry> byTag = new HashMap<>(); for (ReminderPlan.Entry e : schedule) byTag.put(TAG + e.key, e);
            List<StatusBarNotification> posted = new ArrayList<>();
            if (manager != null) for (StatusBarNotification n : manager.getActiveNotifications())
                if (n.getTag() != null && n.getTag().startsWith(TAG)) {
                    // A posted reminder whose entry has left the plan is withdrawn; matching ones
                    // are kept to be refreshed.
                    if (!byTag.containsKey(n.getTag())) manager.cancel(n.getTag(), 7422);
                    else posted.add(n);
                }
            // With delivery off, stale notifications have already been withdrawn above, but
            // nothing is refreshed, posted or armed.
            if (!enabled(context)) {
                Store.prefs(context).edit().remove("next_reminder_at").apply();
                return;
            }
            // Rebuilds each still-planned notification; show() skips the repost when the content
            // is unchanged, so an edited event updates its notification while an unchanged one
            // stays as it is.
            for (StatusBarNotification n : posted) show(context, byTag.get(n.getTag()), n.getNotification());

            // Only fire() posts new reminders; an entry is marked seen with the current time only
            // when show() posted it, so one it refused is tried again on the next fire.
            if (dueNow) for (ReminderPlan.Entry due : schedule) if (due.current(now)
                    && !seen.has(due.key) && show(context, due, null)) seen.put(due.key, now);
            // Saved on every run, which also stores the 35-day pruning done by delivered().
            Store.prefs(context).edit().putString("delivered_reminders", seen.toString()).apply();

            ReminderPlan.Entry next = null;
            // Takes the first entry in plan order that is unseen, due no more than 15 minutes ago,
            // and either standalone or starting no more than 5 minutes ago. At 10:00, an event due
            // 9:50 and starting 9:58 qualifies (9:58 + 5 = 10:03), but one starting 9:54 does not
            // (9:59).
            for (ReminderPlan.Entry e : schedule) if (!seen.has(e.key) && e.due >= now - 15 * 60_000L
                    && (e.standalone || e.start + 5 * 60_000L >= now)) { next = e; break; }
            if (next == null) {
                Store.prefs(context).edit().remove("next_reminder_at").apply();
                return;
            }
            // An entry that is already due is armed 250 ms ahead instead of in the past, so the
            // alarm fires at once and fire() delivers it.
            long when = Math.max(now + 250, next.due);
            Store.prefs(context).edit().putLong("next_reminder_at", when).apply();
            // Falls back to an inexact alarm when exact alarms are not allowed or the exact call
            // throws SecurityException.
            try { if (exact(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
                else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
            } catch (SecurityException ignored) { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending); }
        } catch (Exception ignored) {
            // Any failure leaves this status text for the app and leaves the alarm cancelled.
            Store.prefs(context).edit().putString("reminder_status", "Open the app to refresh reminders.").apply();
        }
    }

    /**
     * Returns true when the notification was posted or already shows the same content. Returns
     * false when the stored owner changed, the entry left the plan, or the channel is missing.
     * Holding the Store lock stops patch() from changing the data between this read and the post.
     */
    private static boolean show(Context context, ReminderPlan.Entry expected, Notification current) {
        synchronized (Store.class) {
            JSONObject root = Store.read(context); long now = System.currentTimeMillis();
            if (!root.optString("ownerId").equals(expected.owner)) return false;
            ReminderPlan.Entry e = ReminderPlan.entries(root, overrides(context), now).stream()
                    .filter(candidate -> candidate.key.equals(expected.key)).findFirst().orElse(null);
            if (e == null) return false;
            // Private text is the default: missing preferences or a missing flag both hide the
            // details behind the public version on the lock screen.
            boolean privateText = root.optJSONObject("preferences") == null
                    || root.optJSONObject("preferences").optBoolean("privateNotifications", true);
            String app = context.getString(R.string.app_name);
            String title = e.title;
            String text = ReminderText.body(e, CalendarReader.zone(root.optJSONObject("preferences")),
                    Locale.getDefault(), DateFormat.is24HourFormat(context), now);
            // The data URI carries the entry key, so each reminder's launch intent is distinct
            // even though every one uses request code 0. Standalone reminders open the reminders
            // action; other reminders pass the item id.
            PendingIntent launch = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("zyraplan://reminder/" + e.key))
                    .putExtra("owner", e.owner).putExtra("date", e.date).putExtra(e.standalone ? "action" : "id", e.standalone ? "reminders" : e.id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel channel = ReminderSounds.ensure(context);
            if (channel == null) return false;
            Notification hidden = privateText ? new NotificationCompat.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle(app)
                    .setContentText("Unlock to view the reminder title and time.").build() : null;
            Notification notification = new NotificationCompat.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentIntent(launch).setAutoCancel(true)
                    .setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setVisibility(privateText ? NotificationCompat.VISIBILITY_PRIVATE : NotificationCompat.VISIBILITY_PUBLIC)
                    .setPublicVersion(hidden).setWhen(e.due).build();
            // An identical refresh is skipped, so the notification is not posted again.
            if (current != null && sameContent(current, notification)) return true;
            context.getSystemService(NotificationManager.class).notify(TAG + e.key, 7422, notification);
            return true;
        }
    }

    /**
     * Compares only channel, visibility, title and text, plus the public version checked the same
     * way; the when time and the content intent are not compared.
     */
    private static boolean sameContent(Notification left, Notification right) {
        return Objects.equals(left.getChannelId(), right.getChannelId()) && left.visibility == right.visibility
                && Objects.equals(left.extras.getString(Notification.EXTRA_TITLE), right.extras.getString(Notification.EXTRA_TITLE))
                && Objects.equals(left.extras.getCharSequence(Notification.EXTRA_TEXT), right.extras.getCharSequence(Notification.EXTRA_TEXT))
                && (left.publicVersion == null) == (right.publicVersion == null)
                && (left.publicVersion == null || sameContent(left.publicVersion, right.publicVersion));
    }

    /**
     * Withdraws the alarm and every tagged reminder notification, but leaves delivered_reminders
     * and the overrides in place.
     */
    public static void clear(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class); if (alarms != null) alarms.cancel(alarm(context));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) for (StatusBarNotification notification : manager.getActiveNotifications())
            if (notification.getTag() != null && notification.getTag().startsWith(TAG)) manager.cancel(notification.getTag(), 7422);
        Store.prefs(context).edit().remove("next_reminder_at").apply();
    }

    /** Stores a local reminder override for one item and reschedules the alarms. */
    public static void local(Context context, String owner, String id, Integer minutes) throws Exception {
        // Rejects a stale owner, an empty id, or minutes outside 0 to 10080 (seven days); null
        // minutes is accepted and stored as JSON null.
        if (!Store.read(context).optString("ownerId").equals(owner) || id.isEmpty() || minutes != null && (minutes < 0 || minutes > 10080))
            throw new IllegalArgumentException("This calendar is no longer available.");
        JSONObject value = overrides(context);
        // Stored under owner|id, the same key decorate() builds.
        value.put(owner + "|" + id, minutes == null ? JSONObject.NULL : minutes);
        Store.prefs(context).edit().putString("local_reminders", value.toString()).apply();
        changed(context);
    }

    /** Applies a stored local reminder override to a native item. */
    public static void decorate(Context context, JSONObject item) throws Exception {
        // Only items flagged native take an override, and the key uses the current stored owner,
        // so overrides saved for another owner are ignored.
        String key = Store.read(context).optString("ownerId") + "|" + item.optString("id");
        JSONObject value = overrides(context);
        if (item.optBoolean("native") && value.has(key)) item.put("reminder_minutes", value.opt(key));
    }

    /** Replaces, inserts or removes one edited item (or series) in the stored collections. */
    public static void patch(Context context, JSONObject message) throws Exception {
        // Read, change and write all happen under the Store lock, so this cannot interleave with
        // show().
        synchronized (Store.class) {
            JSONObject root = Store.read(context);
            // An edit for a different owner is dropped without notice.
            if (!root.optString("ownerId").equals(message.optString("ownerId"))) return;
            JSONObject item = message.optJSONObject("item");
            String id = item == null ? message.optString("id") : item.optString("id");
            if (id.isEmpty()) return;
            for (String collectionName : new String[]{"items", "task_items", "phone_items"}) {
                JSONArray source = root.optJSONArray(collectionName), next = new JSONArray(); boolean found = false;
                if (source != null) for (int index = 0; index < source.length(); index++) {
                    JSONObject old = source.optJSONObject(index); if (old == null) continue;
                    // With series set, items whose series_id equals the id also match; the first
                    // match is replaced by the message item and the others are dropped, or all are
                    // removed when deleted is set or no item is given.
                    boolean match = old.optString("id").equals(id) || message.optBoolean("series") && old.optString("series_id").equals(id);
                    if (match) { if (!found && !message.optBoolean("deleted") && item != null) next.put(item); found = true; }
                    else next.put(old);
                }
                // found resets for each collection, so an item missing from items is appended
                // there even if it matched in task_items or phone_items.
                if (!found && collectionName.equals("items") && item != null && !message.optBoolean("deleted")) next.put(item);
                root.put(collectionName, next);
            }
            // Writes the rebuilt collections back; unlike local(), this queues no reconcile.
            Store.write(context, root);
        }
    }
}
