/*
 * Stand-in for the three outside servers that MyWidgetProvider calls: the reverse geocoder
 * (maps.google.com), the place search (query.yahooapis.com) and the widget's own weather service
 * (weather-service.example). It is not part of the widget. It listens on 127.0.0.1 and is set as the
 * JVM's HTTP proxy, so the widget's URLs stay as written and each request names its host. A small
 * table of places stands in for the world.
 */
package com.NorviRen.imn2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;

public final class WebServicesStandIn {

    /** A place: where it is, the geocoder's address of it, its place id and its weather. */
    private record Place(double lat, double lon, String address, List<String> components, String searchName,
            int woeid, String weatherName, int celsius, String condition) {
    }

    /** Towns come before the country, so the place search names a town when the text has one. */
    private static final List<Place> PLACES = List.of(
            new Place(10.011445, -84.054169, "Calle 5, San Pablo, Heredia, Costa Rica",
                    List.of("5", "Calle 5", "San Pablo", "Heredia", "Costa Rica"),
                    "San Pablo", 1001, "San Pablo, Costa Rica", 22, "Partly Cloudy"),
            new Place(9.9333, -84.0833, "Avenida Central, San José, Costa Rica",
                    List.of("Avenida Central", "San José", "Costa Rica"),
                    "San José", 1002, "San Jose, Costa Rica", 25, "Sunny"),
            new Place(9.9907, -83.0359, "Limón, Costa Rica", List.of("Limón", "Costa Rica"),
                    "Limón", 1003, "Limon, Costa Rica", 28, "Rain"),
            new Place(9.8644, -83.9194, "Avenida 1, Cartago, Costa Rica",
                    List.of("1", "Avenida 1", "Cartago", "Costa Rica"),
                    "Cartago", 1004, "Cartago, Costa Rica", 18, "Cloudy"),
            new Place(9.9763, -84.8384, "Calle 3, Puntarenas, Costa Rica",
                    List.of("3", "Calle 3", "Puntarenas", "Costa Rica"),
                    "Puntarenas", 1005, "Puntarenas, Costa Rica", 30, "Thunderstorm"),
            new Place(10.4700, -84.6450, "La Fortuna, Costa Rica",
                    List.of("La Fortuna", "San Carlos", "Alajuela", "Costa Rica"),
                    "La Fortuna", 1006, "La Fortuna, Costa Rica", 24, "Drizzle"),
            new Place(12.1364, -86.2514, "Managua, Nicaragua", List.of("Managua", "Nicaragua"),
                    "Managua", 2001, "Managua, Nicaragua", 31, "Fair"),
            new Place(10.6350, -85.4377, "Ruta 21, Guanacaste, Costa Rica",
                    List.of("21", "Ruta 21", "Guanacaste", "Costa Rica"),
                    "Costa Rica", 1000, "Costa Rica, Costa Rica", 33, "Haze"));

    private WebServicesStandIn() {
    }

    /** Starts the stand-in on a free loopback port and points the JVM's HTTP proxy at it. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", WebServicesStandIn::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        String body = null;
        if ("maps.google.com".equals(host)) {
            String[] latlng = parameter(uri, "latlng").split(",");
            body = geocode(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
        } else if ("query.yahooapis.com".equals(host)) {
            String query = parameter(uri, "q");
            int start = query.indexOf('"') + 1;
            body = search(query.substring(start, query.indexOf('"', start)));
        } else if ("weather-service.example".equals(host)) {
            body = weather(Integer.parseInt(parameter(uri, "woeid")));
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(URI uri, String name) {
        // The request line comes as octets, one char each: a UTF-8 name arrives as its bytes.
        String query = new String(uri.getRawQuery().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The geocoder's reply for the place nearest to the coordinates. */
    private static String geocode(double lat, double lon) {
        // Every coordinate pair gets status OK with the nearest table place, however far off; a
        // real reverse geocoder answers for the spot itself.
        Place nearest = PLACES.get(0);
        for (Place place : PLACES) {
            if (Math.hypot(place.lat() - lat, place.lon() - lon) < Math.hypot(nearest.lat() - lat, nearest.lon() - lon)) {
                nearest = place;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n"
                + " <status>OK</status>\n <result>\n  <formatted_address>" + nearest.address() + "</formatted_address>\n");
        for (String component : nearest.components()) {
            xml.append("  <address_component><long_name>").append(component).append("</long_name></address_component>\n");
        }
        return xml.append(" </result>\n</GeocodeResponse>\n").toString();
    }

    /** The place search's reply: the first place that the text names, or no result. */
    private static String search(String text) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query><results>");
        for (Place place : PLACES) {
            if (fold(text).contains(fold(place.searchName()))) {
                xml.append("<place><woeid>").append(place.woeid()).append("</woeid><name>")
                        .append(place.searchName()).append("</name></place>");
                break;
            }
        }
        return xml.append("</results></query>\n").toString();
    }

    /** The weather service's line: temperature|condition|unit|place id|place name. */
    private static String weather(int woeid) {
        for (Place place : PLACES) {
            if (place.woeid() == woeid) {
                return place.celsius() + "|" + place.condition() + "|c|" + woeid + "|" + place.weatherName();
            }
        }
        return null;
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
