/*
 * The test host's application (robolectric.properties names it): before the app's own code runs it
 * sets up the device pieces Robolectric lacks, as a phone would have them. It installs the
 * AndroidKeyStore stand-in, registers the phone calendar provider stand-in under
 * com.android.calendar, clears the account chooser and starts the calendar service stand-in.
 */
package com.mibera.stubs;

import android.app.Application;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

public class StubApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        ProviderInfo calendar = new ProviderInfo();
        calendar.authority = "com.android.calendar";
        Robolectric.buildContentProvider(CalendarProvider.class).create(calendar);
        CalendarProvider.REJECTED.clear();
        ShadowCredentialManager.account = null;
        ShadowCredentialManager.opened = 0;
        try { CalendarService.start(); } catch (Exception error) { throw new IllegalStateException("The calendar service stand-in could not start.", error); }
    }
}
