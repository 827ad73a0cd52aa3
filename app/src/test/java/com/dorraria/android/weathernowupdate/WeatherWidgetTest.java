/*
 * Drives the weather widget under Robolectric against a local HTTP server that stands in for the
 * weather endpoint, and checks what each placed widget shows through WidgetHost.shows. Each test
 * sets the server's reply first, then places widgets or taps or broadcasts through WidgetHost,
 * then drains the main looper so the fetch result lands. AsyncTask work runs inline, so a fetch
 * finishes inside the update that starts it. The server, the saved location and the reply fields
 * live in this instance and are reset for each test.
 */
package com.dorraria.android.weathernowupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("location", Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * Volatile because the server's handler writes and reads these on its own thread while the
     * test thread sets and checks them.
     */
    private volatile int status = 200;
    private volatile String body;
    private volatile String lastQuery;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the address is saved
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            // body must be set by reply or directly before any request reaches the server, or this
            // line throws inside the handler.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Points the widget at this server and saves 51.5/-0.12 as the location, which the online
        // test finds again in the query string.
        prefs.edit().putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).putString("lat", "51.5").putString("lon", "-0.12").apply();
        // AsyncTask background work now runs at once on the calling thread; its result still posts
        // to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Uses one value for temp, temp_min and temp_max and always 40 for clouds, which is where
     * every expected "40%" comes from.
     */
    private void reply(String name, double temp, int id, String description) {
        body = "{\"name\":\"" + name + "\",\"main\":{\"temp\":" + temp + ",\"temp_min\":" + temp + ",\"temp_max\":" + temp + "},"
                + "\"clouds\":{\"all\":40},\"weather\":[{\"id\":" + id + ",\"description\":\"" + description + "\"}]}";
    }

    /**
     * Placing triggers an update; the idle lets the reply reach the views before they are read.
     */
    private int[] placeAndFetch(int count) {
        int[] ids = WidgetHost.place(count);
        shadowOf(Looper.getMainLooper()).idle();
        return ids;
    }

    @Test
    public void offlineWithNothingCachedShowsTheDefaultsOnEveryWidget() {
        // Offline before placing, so no request is made and body may stay unset.
        WidgetHost.goOffline();
        for (int id : WidgetHost.place(2)) {
            assertEquals("WeatherNow | 0% chance of rain/0/Clear/clear", WidgetHost.shows(id));
        }
    }

    @Test
    public void onlineEveryWidgetShowsTheReplyForTheSavedLocation() {
        reply("London", 293.6, 501, "moderate rain");
        for (int id : placeAndFetch(2)) {
            // 293.6 K less 273.15 is 20.45, which the test expects as 20°C.
            assertEquals("London | 40%  chance of rain/20°C/Moderate rain/rain", WidgetHost.shows(id));
        }
        assertEquals("lat=51.5&lon=-0.12&appid=YOUR_OPENWEATHERMAP_APP_ID", lastQuery);
    }

    @Test
    public void theIconFollowsTheWeatherIdsGroup() {
        // One weather id per group; 802 and 804 show that the cloud ids map to two different
        // icons.
        Object[][] cases = {{200, "thunderstorm"}, {310, "drizzle"}, {500, "rain"}, {601, "snow"}, {741, "fog"}, {800, "clear"},
                {802, "scattered_clouds"}, {804, "overcast"}, {901, "tornado"}, {955, "breeze"}};
        for (Object[] weather : cases) {
            // A fresh widget is placed on each pass, so no case sees the previous case's views.
            reply("Oslo", 270, (int) weather[0], "any");
            assertTrue(weather[0] + " shows " + weather[1], WidgetHost.shows(placeAndFetch(1)[0]).endsWith("/" + weather[1]));
        }
    }

    @Test
    public void offlineAfterAFetchShowsTheCachedValuesInANewProcess() {
        reply("London", 284.6, 803, "broken clouds");
        int[] ids = placeAndFetch(2);
        // Sets the static field back to 0, as a fresh process would start it, so only cached
        // values can fill the views.
        WeatherWidget.weatherId = 0;
        WidgetHost.goOffline();
        // The host rebuilds each view from the offline update alone, so nothing of the fetch stays.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        WidgetHost.systemUpdate(ids);
        for (int id : ids) {
            assertEquals("London | 40% chance of rain/11°C/Broken clouds/scattered_clouds", WidgetHost.shows(id));
        }
    }

    @Test
    public void withNoSavedLocationTheErrorToastShowsAndTheTapsStay() {
        // With no saved lat or lon the query carries empty values, and the server is set to answer
        // 400 as a real one would.
        prefs.edit().remove("lat").remove("lon").apply();
        status = 400;
        body = "{\"cod\":\"400\",\"message\":\"wrong latitude\"}";
        int[] ids = placeAndFetch(2);
        assertEquals("lat=&lon=&appid=YOUR_OPENWEATHERMAP_APP_ID", lastQuery);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        for (int id : ids) {
            View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            // Both tap targets must still have listeners after the failed fetch.
            assertTrue(view.findViewById(R.id.relwidget).hasOnClickListeners() && view.findViewById(R.id.tempwidget).hasOnClickListeners());
        }
    }

    @Test
    public void aReplyWithoutTempMaxLeavesTheWidgetUnchanged() {
        body = "{\"name\":\"Oslo\",\"main\":{\"temp\":270,\"temp_min\":270},\"clouds\":{\"all\":10},\"weather\":[{\"id\":800,\"description\":\"clear\"}]}";
        // Every text stays empty and no icon is set, since the reply lacks temp_max.
        assertEquals("///none", WidgetHost.shows(placeAndFetch(1)[0]));
    }

    @Test
    public void tappingTheTemperatureFetchesAgainForEveryWidget() {
        reply("London", 284.6, 803, "broken clouds");
        int[] ids = placeAndFetch(2);
        reply("London", 280.2, 600, "light snow");
        // One tap on the first widget's temperature must refresh both widgets.
        WidgetHost.tap(ids[0], R.id.tempwidget);
        for (int id : ids) {
            assertEquals("London | 40%  chance of rain/7°C/Light snow/snow", WidgetHost.shows(id));
        }
    }

    @Test
    public void tappingTheWidgetBodyStartsWeatherActivity() {
        WidgetHost.goOffline();
        WidgetHost.tap(WidgetHost.place(1)[0], R.id.relwidget);
        assertEquals(WeatherActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weatherActivitySavesTheDeviceLocationAndTheWidgetsShowItsWeather() {
        reply("London", 284.6, 803, "broken clouds");
        int[] ids = placeAndFetch(2);
        WidgetHost.locateDevice(48.85, 2.35);
        reply("Paris", 293.6, 800, "clear sky");

        // The activity finishes inside onCreate, so it is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(WeatherActivity.class).setup().get().isFinishing());
        // Delivers the update broadcast the activity sent and the fetch it starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("48.85/2.35", prefs.getString("lat", "") + "/" + prefs.getString("lon", ""));
        for (int id : ids) {
            assertEquals("Paris | 40%  chance of rain/20°C/Clear sky/clear", WidgetHost.shows(id));
        }
    }
}
