/*
 * Handles the reminder alarm broadcast by handing the work to NativeReminders.fire.
 */
package com.mibera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NativeReminders.ACTION.equals(intent.getAction())) return;
        // goAsync keeps the broadcast alive until fire's callback calls finish.
        PendingResult result = goAsync();
        NativeReminders.fire(context.getApplicationContext(), result::finish);
    }
}
