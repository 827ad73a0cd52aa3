/*
 * Plays the launcher and the device around the widget on Robolectric: placing widgets, tapping
 * their views, sending the system's update broadcast, setting the device location and dropping the
 * network. Its static helpers serve WeatherWidgetTest, and its run method walks the same steps
 * against a real server and prints what each widget shows after each step. Every helper that can
 * start work drains the main looper before returning, except place.
 */
package com.dorraria.android.weathernowupdate;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the launcher's and the device's part around the widget, on Robolectric. Run with
 * -Dtest=WidgetHost -Dlat=.. -Dlon=.. -Dserver=.. (the weather server's address).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        // A missing server property is passed on as is; missing lat or lon makes parseDouble throw
        // before any widget is placed.
        app.getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("server", System.getProperty("server")).apply();
        locateDevice(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        // Runs background work inline, so each fetch completes before the looper is drained.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        int[] ids = place(2);
        print("Two widgets placed", ids);

        tap(ids[0], R.id.relwidget);
        // Starts WeatherActivity from the intent the body tap asked the system to start, as a
        // launcher would.
        Robolectric.buildActivity(WeatherActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        print("Tapped the widget body: WeatherActivity saved the device's location", ids);

        tap(ids[1], R.id.tempwidget);
        print("Tapped the temperature", ids);

        goOffline();
        systemUpdate(ids);
        print("Offline, the system's update broadcast", ids);
    }

    private static void print(String step, int[] ids) {
        // Drains pending broadcasts and posted results first so the printed views are current.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        for (int id : ids) {
            System.out.println("widget " + id + ": " + shows(id));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Clears the toast so the next step prints only a toast it raised itself.
        ShadowToast.reset();
    }

    static void locateDevice(double lat, double lon) {
        Location device = new Location(LocationManager.NETWORK_PROVIDER);
        device.setLatitude(lat);
        device.setLongitude(lon);
        // WeatherActivity reads the network provider's last known location, so that is the one set
        // here.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, device);
    }

    static void goOffline() {
        // No active network means the widget is seen as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The system's update broadcast for these widgets. */
    static void systemUpdate(int[] ids) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WeatherWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the view with this id in the placed widget; the broadcast it sends needs an idle. */
    static void tap(int widgetId, int viewId) {
        // Clicking fires whatever click action the widget set on that view; the idle delivers the
        // broadcast or activity start that follows.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int[] place(int count) {
        // Robolectric inflates the layout for each new id and runs the provider's update for them,
        // without draining the looper.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidgets(WeatherWidget.class, R.layout.weather_widget, count);
    }

    /** What a placed widget shows: location and rain, temperature, condition, icon. */
    static String shows(int widgetId) {
        Context app = RuntimeEnvironment.getApplication();
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        ImageView icon = view.findViewById(R.id.iconwidget);
        // Names the icon by the resource entry its drawable was created from, or "none" when no
        // icon is set.
        String iconName = icon.getDrawable() == null ? "none" : app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Location and rain texts are joined without a separator, so any spacing between them
        // comes from the texts themselves.
        return text(view, R.id.locationwidget) + text(view, R.id.rainwidget) + "/" + text(view, R.id.tempwidget) + "/" + text(view, R.id.conditionwidget) + "/" + iconName;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
