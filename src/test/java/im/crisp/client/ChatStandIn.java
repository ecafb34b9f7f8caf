/*
 * Runs the node chat server as a child process on a fixed local port and gives tests HTTP access
 * to its control paths. The static block picks the port and points the SDK's settings, image and
 * game base URLs at it. start() then launches the process on that port and waits for its ready
 * line. Test setup writes settings and catalogs for each website, and assertions read back the
 * socket events and sessions the server recorded. await() polls a Check without touching the
 * Android main looper.
 */
package im.crisp.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts and stops the chat service stand-in (stubs/chat-server) on 127.0.0.1 and asks it what
 * it received. The port is chosen once per JVM, since the SDK reads its base URLs once.
 */
public final class ChatStandIn {

    public static final int PORT;

    static {
        // A port already set as a system property wins, so a later test class in the same JVM
        // reuses the first one's port and URLs.
        Integer port = Integer.getInteger("crisp.standin.port");
        if (port == null) {
            // Binding port 0 lets the operating system pick a free port; the socket is closed at
            // once so the node process can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Recorded as system properties so later lookups in this JVM get the same port and
            // base URLs.
            System.setProperty("crisp.standin.port", port.toString());
            System.setProperty("crisp.settings.url", "http://127.0.0.1:" + port + "/client/website/");
            System.setProperty("crisp.image.url", "http://127.0.0.1:" + port);
            System.setProperty("crisp.game.url", "http://127.0.0.1:" + port + "/game/");
        }
        PORT = port;
    }

    private final Process process;

    private ChatStandIn(Process process) {
        this.process = process;
    }

    public static ChatStandIn start() throws IOException {
        // The script path is resolved against the working directory, and the port is its one
        // argument. stderr is merged into stdout, so a startup error is the line read next.
        Process process = new ProcessBuilder("node", new File("stubs/chat-server/server.js").getAbsolutePath(), String.valueOf(PORT))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first output line; null means the process exited without printing
        // anything.
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) {
            process.destroy();
            throw new IOException("chat stand-in did not start: " + line);
        }
        return new ChatStandIn(process);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for the process to exit frees the port before another class starts a server on
        // the same port.
        process.waitFor();
    }

    public void putSettings(String websiteId, String json) throws IOException {
        request("PUT", "/_stand-in/websites/" + websiteId + "/settings", json);
    }

    /**
     * Stores what the website's GIF ("gifs") or helpdesk ("articles") search looks in.
     */
    public void putCatalog(String websiteId, String kind, String jsonArray) throws IOException {
        request("PUT", "/_stand-in/websites/" + websiteId + "/" + kind, jsonArray);
    }

    public JsonArray received() throws IOException {
        return JsonParser.parseString(request("GET", "/_stand-in/received", null)).getAsJsonArray();
    }

    /**
     * The socket events of a name the stand-in received for a website.
     */
    public JsonArray received(String websiteId, String event) throws IOException {
        // Only the data part of each matching entry is kept, in the order the server recorded
        // them.
        JsonArray events = new JsonArray();
        for (JsonElement element : received()) {
            JsonObject entry = element.getAsJsonObject();
            // The null check covers entries recorded without a website, since getAsString on a
            // JSON null throws.
            if (event.equals(entry.get("event").getAsString()) && !entry.get("website_id").isJsonNull()
                    && websiteId.equals(entry.get("website_id").getAsString())) {
                events.add(entry.get("data"));
            }
        }
        return events;
    }

    public JsonObject session(String sessionId) throws IOException {
        for (JsonElement element : JsonParser.parseString(request("GET", "/_stand-in/sessions", null)).getAsJsonArray()) {
            // null when the server holds no such session, as after a purge in c6.
            if (sessionId.equals(element.getAsJsonObject().get("session_id").getAsString())) return element.getAsJsonObject();
        }
        return null;
    }

    /**
     * An operator writes a text to the session.
     */
    public void operatorMessage(String sessionId, String text) throws IOException {
        // Building the body with JsonObject escapes quotes and other special characters in the
        // text.
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        request("POST", "/_stand-in/sessions/" + sessionId + "/messages", body.toString());
    }

    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Responses with status 400 or above are read from the error stream, so their body is
        // returned as text instead of an exception being thrown.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            // Lines are joined without separators, which is enough for the JSON bodies parsed
            // here.
            for (String line; (line = in.readLine()) != null; ) text.append(line);
            return text.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Lets wait conditions be lambdas that make HTTP calls and throw checked exceptions.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Waits up to 20 s for the condition.
     */
    public static void await(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before the deadline, so one that already holds returns without
        // sleeping; otherwise it is retried every 50 ms.
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
