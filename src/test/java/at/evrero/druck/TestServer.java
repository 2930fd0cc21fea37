/*
 * Runs an HTTP server on a free loopback port that accepts every path. It strips the view prefix
 * and logs each request's path, JSON body and Cookie header. It answers with the status and JSON
 * set for that path, or 200 with {} otherwise. Requests are handled on a cached thread pool while
 * tests read the log from their own thread, so the log list is guarded by its own lock and the set
 * answers sit in a concurrent map.
 */
package at.evrero.druck;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The restaurant's server for the tests: records each request and answers as it is told. */
final class TestServer {

    /** One request: its path below the view's basis, its body and its cookie. */
    static final class Anfrage {
        final String pfad;
        final JSONObject koerper;
        final String keks;

        Anfrage(String pfad, JSONObject koerper, String keks) {
            this.pfad = pfad;
            this.koerper = koerper;
            this.keks = keks;
        }
    }

    private final HttpServer server;
    private final List<Anfrage> anfragen = new ArrayList<>();
    private final Map<String, Object[]> antworten = new ConcurrentHashMap<>();

    TestServer() throws Exception {
        // Port 0 lets the system pick a free port; adresse reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", austausch -> {
            // Cuts a leading /m/ or /b/ followed by a 36-character ID of hex digits and dashes. So
            // /b/<id>/anruf/geraetestand is logged as /anruf/geraetestand, and paths without that
            // prefix stay as they are.
            String pfad = austausch.getRequestURI().getPath().replaceFirst("^/[mb]/[0-9a-fA-F-]{36}", "");
            ByteArrayOutputStream puffer = new ByteArrayOutputStream();
            try (InputStream ein = austausch.getRequestBody()) {
                ein.transferTo(puffer);
            }
            String text = puffer.toString(StandardCharsets.UTF_8);
            JSONObject koerper;
            try {
                // An empty body or one that is not JSON is logged as an empty object, so koerper
                // is never null.
                koerper = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                koerper = new JSONObject();
            }
            synchronized (anfragen) {
                anfragen.add(new Anfrage(pfad, koerper, austausch.getRequestHeaders().getFirst("Cookie")));
            }
            // Answers are looked up by the stripped path, and a path with no set answer gets 200
            // and {}.
            Object[] antwort = antworten.getOrDefault(pfad, new Object[]{200, "{}"});
            byte[] daten = ((String) antwort[1]).getBytes(StandardCharsets.UTF_8);
            austausch.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is the count of UTF-8 bytes, not of characters.
            austausch.sendResponseHeaders((Integer) antwort[0], daten.length);
            try (OutputStream aus = austausch.getResponseBody()) {
                aus.write(daten);
            }
        });
        server.start();
    }

    /** The view's address on this server. */
    String adresse(String art) {
        // The ID is fixed, so the m and b views of a run share it, and it matches the prefix
        // pattern that the handler strips.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + art
                + "/0f8e2a44-5b1c-4d7e-9a3f-2c6b8d1e4f70";
    }

    /**
     * A later call for the same path replaces the earlier answer and applies to requests that
     * arrive after it.
     */
    void antwort(String pfad, int code, String json) {
        antworten.put(pfad, new Object[]{code, json});
    }

    /**
     * Returns a copy taken under the lock, in arrival order, so the caller can iterate over it
     * while requests keep arriving.
     */
    List<Anfrage> an(String pfad) {
        List<Anfrage> treffer = new ArrayList<>();
        synchronized (anfragen) {
            for (Anfrage a : anfragen) if (a.pfad.equals(pfad)) treffer.add(a);
        }
        return treffer;
    }

    int anzahl() {
        synchronized (anfragen) {
            return anfragen.size();
        }
    }

    void stoppen() {
        server.stop(0);
    }
}
