/*
 * Builds a calendar settings screen entirely in code. It lists the device calendars as checkboxes
 * and saves the chosen calendar ids and a sharing flag to Store preferences. draw() throws away
 * and rebuilds the whole view tree on create, on every resume and after each permission result, so
 * the screen follows the current permission state and calendar list. The checkbox map and the
 * share box are fields so the Save listener can read them after draw() returns. Saving hands the
 * cache refresh, the widget update and an immediate sync job to SyncEngine.EXECUTOR, then closes
 * the activity.
 */
package com.mibera.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CalendarSettingsActivity extends AppCompatActivity {
    private LinearLayout layout;
    private final Map<String, MaterialCheckBox> choices = new LinkedHashMap<>();
    private MaterialCheckBox share;
    /**
     * Converts dp to physical pixels, rounded to the nearest pixel; at density 2.75, 16 becomes
     * 44.
     */
    int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
    /**
     * Appends a label to whichever layout draw() last created and returns it so callers can
     * restyle it; size is in sp.
     */
    private TextView text(String value, int size) {
        TextView view=new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0,dp(8),0,dp(8));
        layout.addView(view);
        return view;
    }
    /**
     * Adds an outlined button at least 48dp tall to the current layout.
     */
    private void button(String label, View.OnClickListener action) {
        MaterialButton button=new MaterialButton(this,null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setMinHeight(dp(48));
        layout.addView(button);
        button.setOnClickListener(action);
    }
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); draw(); }
    /**
     * Redraws on every resume, so accounts or sync settings changed in other screens appear when
     * the user comes back.
     */
    @Override protected void onResume() { super.onResume(); if(layout!=null) draw(); }

    private void draw() {
        // Each call replaces the content view, so checkbox ticks that were not saved are lost on
        // redraw.
        ScrollView scroll=new ScrollView(this); layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24),dp(16),dp(24),dp(24)); scroll.addView(layout); setContentView(scroll);
        // Pads the scroll view by the system bar insets so content is not drawn under the status
        // or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(scroll,(v,insets)->{Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);return insets;});
        // Cleared so the map holds only this draw's checkboxes; otherwise calendars that have
        // disappeared would keep stale entries that Save still reads.
        choices.clear();
        text("Phone calendars",24).setTypeface(null,Typeface.BOLD);
        text("Choose the calendars for your widgets. Google uses Android account sync. In Outlook, enable Settings → your account → Sync calendars.",16);
        // If no activity handles the add-account intent, the general sync settings screen opens
        // instead.
        button("Add Google account",v->{try{startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES,new String[]{"com.google"}));}catch(ActivityNotFoundException error){startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));}});
        // Opens the mail app if its package has a launch intent, otherwise its store page; if
        // neither can start, the failure is ignored.
        button("Open Outlook",v->new MaterialAlertDialogBuilder(this).setTitle("Connect Outlook calendars").setMessage("In Outlook, open Settings, choose your account and enable Sync calendars. Return here and select the calendars that appear. Your organization may control this setting.").setPositiveButton("Open Outlook",(dialog,id)->{Intent leaving=getPackageManager().getLaunchIntentForPackage("com.microsoft.office.outlook");try{startActivity(leaving!=null?leaving:new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.microsoft.office.outlook")));}catch(ActivityNotFoundException ignored){}}).setNegativeButton("Close",null).show());
        button("Android sync settings",v->{try{startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));}catch(ActivityNotFoundException ignored){}});
        // Without read permission only the request button is shown; the result reaches
        // onRequestPermissionsResult, which redraws.
        if(!CalendarReader.permitted(this)) button("Allow calendar access",v->requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},41));
        else {
            List<CalendarReader.CalendarInfo> found=CalendarReader.calendars(this);
            if(found.isEmpty()) text("No phone calendars yet. Add an account or enable its calendar sync, then return here.",16);
            Set<String> active=Store.selected(this);
            for(CalendarReader.CalendarInfo calendar:found){
                MaterialCheckBox check=new MaterialCheckBox(this); check.setText(calendar.name+"\n"+calendar.account); check.setTextSize(16); check.setMinHeight(dp(64));
                // Keyed by calendar id in display order; a duplicate id would replace the earlier
                // map entry while both boxes stay on screen.
                check.setChecked(active.contains(calendar.id)); layout.addView(check); choices.put(calendar.id,check);
            }
        }
        // The sharing box is ticked by default when the preference has never been saved.
        share=new MaterialCheckBox(this); share.setText("Also sync selected calendars to my private CalTik workspace"); share.setMinHeight(dp(64)); share.setChecked(Store.prefs(this).getBoolean("share_calendars",true)); layout.addView(share);
        text("This copies event titles, times and available invitation details into your private workspace so they are available on other devices and to your connected AI. Original calendars remain read-only. Untick to keep phone events only in widgets.",14);
        text("Phone calendars include only the details your provider stores on this device. If an invitation or meeting link is missing, refresh your calendar app or connect Google directly or the provider’s private iCalendar feed in CalTik.",14);
        // Only ticked ids are stored, so saving without permission writes an empty set. The
        // background work captures the application context, not the activity, because finish()
        // runs straight away; schedule(…, true) also queues an immediate sync.
        button("Save calendars",v->{Set<String> ids=new HashSet<>();for(Map.Entry<String,MaterialCheckBox> item:choices.entrySet())if(item.getValue().isChecked())ids.add(item.getKey());Store.prefs(this).edit().putStringSet("calendars",ids).putBoolean("share_calendars",share.isChecked()).apply();Context appContext=getApplicationContext();SyncEngine.EXECUTOR.submit(()->{SyncEngine.updatePhoneCache(appContext);AgendaWidgetProvider.updateAll(appContext);CalendarSyncJob.schedule(appContext,true);});finish();});
        button("Back",v->finish());
    }
    /**
     * Redraws whether or not access was granted, so the checkbox list replaces the request button
     * only on a grant.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results);draw();}
}
