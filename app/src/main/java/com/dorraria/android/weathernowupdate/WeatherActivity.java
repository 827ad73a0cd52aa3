package com.dorraria.android.weathernowupdate;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Opened by a tap on the widget: saves the device's last known location as the widget's location
 * and asks every widget instance to update for it. It has no view of its own.
 */
public class WeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location != null) {
            getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                    .putString("lat", String.valueOf(location.getLatitude()))
                    .putString("lon", String.valueOf(location.getLongitude()))
                    .apply();

            int widgetIds[] = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WeatherWidget.class));
            Intent updateIntent = new Intent(this, WeatherWidget.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            sendBroadcast(updateIntent);
        }

        finish();
    }
}
