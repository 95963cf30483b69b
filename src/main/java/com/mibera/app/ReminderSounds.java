/*
 * Chooses, creates and describes the notification channel used for reminders. ensure picks between
 * the new chime channel and the legacy channel once, remembers that choice in shared preferences,
 * and creates the chosen channel with the bundled sound if it is missing. settingsIntent, preview
 * and name then work from whatever channel ensure returns.
 */
package com.mibera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class ReminderSounds {
    static final String CHANNEL = "calendar_reminders_chime_v1";
    static final String LEGACY = "calendar_reminders";
    private static final String SELECTION = "reminder_sound_channel_v1";

    /**
     * Points at the raw resource caltik_reminder bundled in this package.
     */
    static Uri defaultSound(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/caltik_reminder");
    }

    static NotificationChannel ensure(Context context) {
        return install(context, CHANNEL, LEGACY, SELECTION);
    }

    /**
     * Synchronized so that concurrent callers make one choice and create the channel only once.
     * Returns null when no NotificationManager is available.
     */
    static synchronized NotificationChannel install(
        Context context, String channelId, String fallbackId, String selectionKey) {
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager == null) return null;
        String selected = Store.prefs(context).getString(selectionKey, null);
        // A choice is made only when no valid one is stored: the legacy channel is kept if it
        // exists and preserve finds it customized, otherwise the new channel is used.
        if (!channelId.equals(selected) && !fallbackId.equals(selected)) {
            selected = preserve(manager.getNotificationChannel(fallbackId))
                ? fallbackId : channelId;
            Store.prefs(context).edit()
                .putString(selectionKey, selected).apply();
        }
        NotificationChannel selectedChannel = manager.getNotificationChannel(selected);
        if (selectedChannel == null) {
            NotificationChannel channel = new NotificationChannel(
                selected, "Calendar reminders", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Reminders for tasks, meetings and timers");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(defaultSound(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            manager.createNotificationChannel(channel);
            // Read again after creating it, so the caller gets the channel as the system stored
            // it.
            selectedChannel = manager.getNotificationChannel(selected);
        }
        return selectedChannel;
    }

    private static boolean preserve(NotificationChannel fallback) {
        // True when the legacy channel differs in any checked setting: importance, sound,
        // vibration, lights, Do Not Disturb bypass, badge, lockscreen visibility, or a user-set
        // importance or sound on newer releases.
        return fallback != null && (fallback.getImportance() != NotificationManager.IMPORTANCE_HIGH
            || fallback.getSound() == null
            || !Settings.System.DEFAULT_NOTIFICATION_URI.equals(fallback.getSound())
            || fallback.shouldVibrate() || fallback.getVibrationPattern() != null
            || fallback.shouldShowLights() || fallback.canBypassDnd()
            || !fallback.canShowBadge()
            || fallback.getLockscreenVisibility() == Notification.VISIBILITY_PUBLIC
            || fallback.getLockscreenVisibility() == Notification.VISIBILITY_SECRET
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fallback.hasUserSetImportance()
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && fallback.hasUserSetSound());
    }

    /**
     * Maps the channel sound to a label: bundled chime, device default, silent, or the ringtone's
     * title, falling back to Custom sound when the lookup throws.
     */
    static String name(Context context, NotificationChannel channel) {
        if (channel == null) return "Unavailable";
        if (channel.getSound() == null) return "Silent";
        if (defaultSound(context).equals(channel.getSound())) {
            return "CalTik chime";
        }
        if (Settings.System.DEFAULT_NOTIFICATION_URI.equals(channel.getSound())) {
            return "Device default";
        }
        try {
            return RingtoneManager.getRingtone(context, channel.getSound()).getTitle(context);
        } catch (Exception error) {
            return "Custom sound";
        }
    }

    static Intent settingsIntent(Context context) {
        NotificationChannel channel = ensure(context);
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID,
                channel == null ? CHANNEL : channel.getId());
    }

    static Ringtone preview(Context context) {
        NotificationChannel channel = ensure(context);
        if (channel == null || channel.getSound() == null) return null;
        Ringtone tone = RingtoneManager.getRingtone(context, channel.getSound());
        if (tone == null) return null;
        if (channel.getAudioAttributes() != null) {
            tone.setAudioAttributes(channel.getAudioAttributes());
        }
        // Looping is turned off on API 28 and later so the preview plays once; the caller holds
        // the returned Ringtone and can stop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.setLooping(false);
        tone.play();
        return tone;
    }

    private ReminderSounds() {
    }
}
