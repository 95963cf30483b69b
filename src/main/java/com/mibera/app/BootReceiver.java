/*
 * On any broadcast it receives, notifies NativeReminders, schedules CalendarSyncJob and refreshes
 * every agenda widget.
 */
package com.mibera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    NativeReminders.changed(context);
    CalendarSyncJob.schedule(context, true);
    AgendaWidgetProvider.updateAll(context);
  }
}
