/*
 * A stand-in for the contacts API server, which can't be had here. It serves
 * GET /meta/api/contacts/findByPhone on 127.0.0.1 at a free port, from the contacts its caller
 * gives it: the first contact whose phone digits end with the phone parameter comes back as a JSON
 * object, none as the bare text false; an access_token other than its token gets 401.
 */
package contactsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactsApiStub {

    private final String token;
    private final JSONArray contacts;
    private final HttpServer server;
    /** The query parameters of each request, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public ContactsApiStub(String token, JSONArray contacts) throws IOException {
        this.token = token;
        this.contacts = contacts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/meta/api/contacts/findByPhone", this::findByPhone);
        server.start();
    }

    /** The base URL to give the receiver as apiUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void findByPhone(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        requests.add(query);

        int status = 200;
        String body = "false";
        String phone = query.getOrDefault("phone", "");
        if (!token.equals(query.get("access_token"))) {
            status = 401;
            body = "{\"error\":\"invalid access_token\"}";
        } else if (!phone.isEmpty()) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact.optString("phone").replaceAll("\\D", "").endsWith(phone)) {
                    body = contact.toString();
                    break;
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
