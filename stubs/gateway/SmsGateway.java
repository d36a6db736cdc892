// Stand-in for the SMS gateway server at http://sms-gateway.example/smsapi/, which can't be had here.
// It holds API keys and their pending messages in memory and answers the three calls that the app makes;
// the tests start it on a loopback port and reach it through the JVM's http.proxyHost/http.proxyPort.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsGateway {

    /** API key to its pending messages, by id: {msg, mobile_number}. */
    private final Map<String, Map<String, String[]>> pending = new HashMap<>();
    private final HttpServer server;
    private int lastId = 0;

    public SmsGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/smsapi/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void addKey(String apiKey) {
        pending.putIfAbsent(apiKey, new LinkedHashMap<>());
    }

    /** Queues a message for the key and returns its id. */
    public synchronized int queue(String apiKey, String msg, String mobileNumber) {
        pending.get(apiKey).put(String.valueOf(++lastId), new String[]{msg, mobileNumber});
        return lastId;
    }

    /** How many messages of the key are still pending. */
    public synchronized int pending(String apiKey) {
        return pending.get(apiKey).size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        Map<String, String[]> messages = pending.get(query.get("api_key"));
        int status = 200;
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/smsapi/check_api_key.php":
                body = messages != null ? "valid_api_key" : "invalid_api_key";
                break;
            case "/smsapi/msg_json.php":
                if (messages == null) {
                    status = 403;
                    body = "invalid_api_key";
                    break;
                }
                JSONArray array = new JSONArray();
                try {
                    for (Map.Entry<String, String[]> message : messages.entrySet()) {
                        array.put(new JSONObject().put("id", message.getKey())
                                .put("msg", message.getValue()[0]).put("mobile_number", message.getValue()[1]));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                body = array.toString();
                break;
            case "/smsapi/update_msg_status.php":
                boolean found = pending.values().stream().anyMatch(keyMessages -> keyMessages.remove(query.get("id")) != null);
                status = found ? 200 : 404;
                body = found ? "updated" : "message not found";
                break;
            default:
                status = 404;
                body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
