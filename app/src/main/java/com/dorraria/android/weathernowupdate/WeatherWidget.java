/*
 * Keeps a home-screen weather widget showing current conditions for a saved location. Each update
 * reads lat/lon from the "location" preferences and sets two click targets: the widget body opens
 * WeatherActivity, and the temperature fires an update broadcast back at this provider. Offline,
 * it redraws from values cached in those preferences. Online, it starts ConditionAsync, which
 * downloads JSON off the main thread, parses it on the UI thread, writes the same cache keys the
 * offline branch reads, and redraws. The inner task reads the provider's context and prefs fields,
 * so onUpdate must assign them before the task finishes.
 */
package com.dorraria.android.weathernowupdate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWidget extends AppWidgetProvider {

    /**
     * Assigned in onUpdate and read by ConditionAsync to show the error toast.
     */
    Context context;
    RemoteViews widgetViews;

    private double latitude;
    private double longitude;

    private FusedLocationProviderClient fusedLocationProviderClient;

    private static int UPDATE_INTERVAL = 10000;
    private static int FATEST_INTERVAL = 5000;
    private static int DISPLACEMENT = 10;

    int retryCount = 0;

    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, so an update broadcast that
        // carries widget ids already reaches onUpdate here.
        super.onReceive(context, intent);

        // Any intent that has extras then triggers a further refresh, including the broadcast from
        // the temperature click.
        if (intent.getExtras() != null){
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Ids come from the manager rather than the intent, so every placed instance of this
            // provider is refreshed.
            int widgetIds[] = manager.getAppWidgetIds(new ComponentName(context.getPackageName(), WeatherWidget.class.getName()));

            onUpdate(context, manager, widgetIds);
        }
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Kept for ConditionAsync, which runs after this method returns and has no context of its
        // own.
        this.context = context;
        for (int widgetId : appWidgetIds) {

            // This names the whole provider, so updateAppWidget(widgetName, ...) below pushes the
            // same views to every instance, not only widgetId.
            ComponentName widgetName = new ComponentName(context, WeatherWidget.class);

            // Get the layout for the App Widget and attach the on-click listeners
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            widgetViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            // if the phone is offline, complete offline operation else send a request to the OWM API
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // A null active network means there is no default network, and it is treated as
            // offline.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            // Read on every pass, so coordinates saved elsewhere take effect at the next update.
            prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);

            savedLat = prefs.getString("lat", "");
            savedLon = prefs.getString("lon", "");


            // opens the WeatherActivity if the user clicks on the widget
            Intent updateIntent = new Intent(context, WeatherActivity.class);
            PendingIntent refreshPendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);

            views.setOnClickPendingIntent(R.id.relwidget, refreshPendingIntent);


            // defines the update broadcast to be fired if the user clicks on the temperature
            Intent newIntent = new Intent(context, WeatherWidget.class);
            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 0, so a tap always carries the latest id array.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.tempwidget, pendingIntent);


            // if the phone is offline, loads previous data
            if (isConnected == false) {

                // These defaults apply until a successful fetch has cached real values.
                String tempStr = prefs.getString("temp", "0");
                String des = prefs.getString("des", "Clear");
                // Holds the condition group (weatherId / 100). The default group 8 with the
                // default weatherId 800 selects the clear icon.
                int id = prefs.getInt("id", 8);
                String locate = prefs.getString("locate", "WeatherNow");
                String rain = prefs.getString("rain", "0%");
                weatherId = prefs.getInt("weatherId", 800);

                views.setTextViewText(R.id.locationwidget, locate);
                views.setTextViewText(R.id.tempwidget, tempStr);
                views.setTextViewText(R.id.rainwidget, " | " + rain + " chance of rain");
                views.setTextViewText(R.id.conditionwidget, des);

                // A group not listed here leaves the icon unchanged. For example, a cached
                // weatherId 803 is stored with group 8 and shows scattered_clouds.
                switch (id) {
                    case 2:
                        views.setImageViewResource(R.id.iconwidget, R.drawable.thunderstorm);
                        break;

                    case 3:
                        views.setImageViewResource(R.id.iconwidget, R.drawable.drizzle);
                        break;

                    case 5:
                        views.setImageViewResource(R.id.iconwidget, R.drawable.rain);
                        break;

                    case 6:
                        views.setImageViewResource(R.id.iconwidget, R.drawable.snow);
                        break;

                    case 7:
                        views.setImageViewResource(R.id.iconwidget, R.drawable.fog);
                        break;

                    case 8:
                        // The group selects the case; the exact id tested in cases 8 and 9 is the
                        // cached weatherId.
                        if (weatherId == 800){
                            views.setImageViewResource(R.id.iconwidget, R.drawable.clear);
                        }
                        if (weatherId == 801 || weatherId == 802 || weatherId == 803) {
                            views.setImageViewResource(R.id.iconwidget, R.drawable.scattered_clouds);
                        }
                        if (weatherId == 804){
                            views.setImageViewResource(R.id.iconwidget, R.drawable.overcast);
                        }
                        break;

                    case 9:
                        // In group 9, only the listed ids get the tornado icon; any other 9xx id
                        // shows breeze.
                        if (weatherId == 900 || weatherId == 901 || weatherId == 902 || weatherId == 958 || weatherId == 959 || weatherId == 960 || weatherId == 961 || weatherId == 962){
                            views.setImageViewResource(R.id.iconwidget, R.drawable.tornado);
                        }else{
                            views.setImageViewResource(R.id.iconwidget, R.drawable.breeze);
                        }
                        break;
                }

                appWidgetManager.updateAppWidget(widgetName, views);

            // if the phone is online, requests new data from the OWM API
            } else {

                // The "server" preference can replace the default host. For example, lat "51.5"
                // and lon "-0.1" give .../data/2.5/weather?lat=51.5&lon=-0.1&appid=... with the
                // key appended.
                final String weatherUrl = prefs.getString("server", "https://api.openweathermap.org") + "/data/2.5/weather?lat=" + savedLat + "&lon=" + savedLon + "&appid=YOUR_OPENWEATHERMAP_APP_ID";

                // The task receives this same views object and later fills its text and icon
                // before pushing it again.
                ConditionAsync requestCondition = new ConditionAsync(appWidgetManager, widgetName, views, weatherUrl);
                requestCondition.execute(new String[]{weatherUrl});
            }

            // Pushes the click intents at once, so they work while the fetch is still running.
            appWidgetManager.updateAppWidget(widgetName, views);


        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }


    String cloudiness;
    /**
     * Static, so these values are shared by every provider instance in the process. weatherId is
     * also written by the offline branch.
     */
    static String temperature;
    static String description;
    Boolean dataMissing;

    static int weatherId;

    static int conditionGroup;
    static String cityName;


    /**
     * Assigned in onUpdate. ConditionAsync writes its cache through it, which relies on onUpdate
     * having run first.
     */
    SharedPreferences prefs;

    String savedLat, savedLon;

    /**
     * Non-static inner class, so it reads the enclosing provider's context and prefs. It uses raw
     * AsyncTask types, so the parameters and the result travel as Object.
     */
    public class ConditionAsync extends AsyncTask {

        String url;

        String apiKey = "YOUR_API_KEY";
        AppWidgetManager appWidgetManager;
        ComponentName widgetName;
        RemoteViews remoteViews;

        /**
         * Each task holds the views and provider name from the onUpdate pass that created it, and
         * updates exactly those.
         */
        public ConditionAsync(AppWidgetManager appWidgetManager, ComponentName widgetName, RemoteViews remoteViews, String url) {
            this.appWidgetManager = appWidgetManager;
            this.widgetName = widgetName;
            this.remoteViews = remoteViews;
            this.url = url;
        }

        private double convertKelvinToCelsius(double tempKelvin){
            // Subtracts 273.15 from the Kelvin value; DecimalFormat("###") then shows it with no
            // decimals.
            return tempKelvin - 273.15;
        }

        /**
         * Ignores params and uses the url field. Lines are joined without separators, which is
         * harmless for a single JSON document.
         */
        protected String fetchWeatherJson(String... params) {
            String line = "";
            String result = "";

            try {
                URL requestUrl = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                // Any failure here, such as an IOException for an error status or a failed cast,
                // jumps to the catch below.
                InputStream inputStream = (InputStream) urlConnection.getContent();    //Get InputStream for connection
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));    //Create a new buffered reader

                while ((line = br.readLine()) != null) {
                    result += line;
                }


                urlConnection.disconnect();
            } catch (Exception e) {

                e.printStackTrace();
                // A failed request leaves no result, so onPostExecute shows the Error toast.
                result = null;
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[] directly as its varargs array, so this cast holds.
            return fetchWeatherJson((String[]) params);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        public void onPostExecute(Object result) {
            // Forwards the raw callback to the typed overload below, on the UI thread.
            this.onPostExecute((String) result);
        }

        /**
         * Runs on the UI thread, so showing a Toast and editing the RemoteViews are allowed here.
         */
        public void onPostExecute(String result) {

            if (result == null) {
                Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();

            } else {

                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // The request sets no units, and the value is treated as Kelvin.
                    double temp = jsonResult.getJSONObject("main").getDouble("temp");

                    double tempCelsius = convertKelvinToCelsius(temp);

                    // For example, 288.15 K becomes 15.0, which "###" formats as "15" and is
                    // displayed as "15°C".
                    DecimalFormat decimalFormat = new DecimalFormat("###");
                    temperature = decimalFormat.format(tempCelsius);
                    // These values are read but not kept; if either key is missing, the
                    // JSONException skips the whole update.
                    jsonResult.getJSONObject("main").getDouble("temp_min");
                    jsonResult.getJSONObject("main").getDouble("temp_max");
                    // Cloud cover percentage read as a string; the widget labels it as chance of
                    // rain.
                    cloudiness = jsonResult.getJSONObject("clouds").getString("all");
                    description = jsonResult.getJSONArray("weather").getJSONObject(0).getString("description");
                    String weatherIdString = jsonResult.getJSONArray("weather").getJSONObject(0).getString("id");
                    cityName = jsonResult.getString("name");

                    // org.json returns JSON null as the text "null". The flag is set but the
                    // update still goes ahead.
                    if (cloudiness.equals("null") || description.equals("null") || cityName.equals("null")) {
                        dataMissing = true;
                    }


                    // Capitalizing the first letter of description
                    char firstLetter = Character.toUpperCase(description.charAt(0));
                    // For example, "light rain" becomes "Light rain".
                    description = description.substring(1, description.length());
                    description = firstLetter + description;

                    weatherId = Integer.parseInt(weatherIdString);

                    // Integer division gives the group. For example, 803 / 100 = 8.
                    conditionGroup = weatherId/100;

                    // Cached in the form the offline branch shows.
                    prefs.edit().putString("locate", cityName).putString("temp", temperature + "°C")
                            .putString("rain", cloudiness + "%").putString("des", description)
                            .putInt("id", conditionGroup).putInt("weatherId", weatherId).apply();

                    this.remoteViews.setTextViewText(R.id.locationwidget, cityName);
                    // The cached "rain" value holds only the percent; the label text is added at
                    // display time.
                    this.remoteViews.setTextViewText(R.id.rainwidget, " | " + cloudiness + "%  chance of rain");
                    this.remoteViews.setTextViewText(R.id.tempwidget, temperature + "°C");
                    this.remoteViews.setTextViewText(R.id.conditionwidget, description);

                    // Mirrors the offline switch, so online and offline paths show the same icon
                    // for a given weatherId.
                    switch (conditionGroup) {

                        case 2:
                            this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.thunderstorm);
                            break;

                        case 3:
                            this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.drizzle);
                            break;

                        case 5:
                            this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.rain);
                            break;

                        case 6:
                            this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.snow);
                            break;

                        case 7:
                            this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.fog);
                            break;

                        case 8:
                            if (weatherId == 800){
                                this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.clear);
                            }
                            if (weatherId == 801 || weatherId == 802 || weatherId == 803) {
                                this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.scattered_clouds);
                            }
                            if (weatherId == 804){
                                this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.overcast);
                            }
                            break;

                        case 9:
                            if (weatherId == 900 || weatherId == 901 || weatherId == 902 || weatherId == 958 || weatherId == 959 || weatherId == 960 || weatherId == 961 || weatherId == 962){
                                this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.tornado);
                            }else{
                                this.remoteViews.setImageViewResource(R.id.iconwidget, R.drawable.breeze);
                            }
                            break;
                    }

                    // Pushes the filled views to every instance of the provider.
                    appWidgetManager.updateAppWidget(widgetName, this.remoteViews);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is only logged, and the widget keeps the views pushed by
                    // onUpdate.
                    Log.e("Error: ", e.getMessage());
                }

            }
        }

    }


}
