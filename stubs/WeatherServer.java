/*
 * Stand-in for the OpenWeatherMap weather server, which these machines cannot reach. It answers
 * /data/2.5/weather?lat=..&lon=.. with the current weather of the nearest station in a stations
 * file, in the fields the widget reads; a missing or non-numeric lat or lon gets HTTP 400.
 * Run: java stubs/WeatherServer.java PORT STATIONS_FILE (it listens on 127.0.0.1).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    public static void main(String[] args) throws Exception {
        // Each station: name, lat, lon, temp, temp_min, temp_max (Kelvin), clouds (%), weather id, description.
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                stations.add(line.split(","));
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }

            int status = 200;
            String body;
            try {
                String[] station = nearest(stations, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                body = String.format(Locale.ROOT, "{\"name\":\"%s\",\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},"
                        + "\"clouds\":{\"all\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}]}",
                        station[0], station[3], station[4], station[5], station[6], station[7], station[8]);
            } catch (NullPointerException | NumberFormatException e) {
                status = 400;
                body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Weather stand-in on 127.0.0.1:" + args[0] + " with " + stations.size() + " stations");
    }

    /** The station with the smallest great-circle distance (haversine) to lat, lon. */
    static String[] nearest(List<String[]> stations, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] station : stations) {
            double lat2 = Double.parseDouble(station[1]);
            double dLat = Math.toRadians(lat2 - lat);
            double dLon = Math.toRadians(Double.parseDouble(station[2]) - lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
            if (h < bestDistance) {
                bestDistance = h;
                best = station;
            }
        }
        return best;
    }
}
