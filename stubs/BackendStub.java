// Stand-in for the SDK's backend (shared/DESIGN.md "The backend"), in memory on the JDK's HTTP server:
// POST /auth issues a token for known credentials, POST /publish takes events under a player's latest
// token and refuses (400) an event that is not a flat JSON object of strings, GET /track notes a tracked
// player. It prints each new user, tracked player and decoded event.
// Runs alone as `java stubs/BackendStub.java [port] [authId] [authSecret]`, and in-process in the tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub
{
    public final HttpServer m_Server;
    private final String m_AuthId;
    private final String m_AuthSecret;
    private final Map<String, String> m_LatestTokens = new ConcurrentHashMap<>();
    public final Set<String> m_NewUsers = ConcurrentHashMap.newKeySet();
    public final Set<String> m_TrackedPlayers = ConcurrentHashMap.newKeySet();
    public final List<String> m_Events = Collections.synchronizedList(new ArrayList<>());
    private static final String JSON_STRING = "\"(?:[^\"\\\\\\x00-\\x1f]|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*\"";
    private static final String JSON_MEMBER = JSON_STRING + "\\s*:\\s*" + JSON_STRING;
    private static final Pattern EVENT = Pattern.compile("\\{\\s*" + JSON_MEMBER + "(?:\\s*,\\s*" + JSON_MEMBER + ")*\\s*}");

    public BackendStub(int port, String authId, String authSecret) throws IOException
    {
        m_AuthId = authId;
        m_AuthSecret = authSecret;
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_Server.createContext("/auth", this::auth);
        m_Server.createContext("/publish", this::publish);
        m_Server.createContext("/track", this::track);
        m_Server.start();
    }

    public static void main(String[] args) throws IOException
    {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "authId", args.length > 2 ? args[2] : "authSecret");
        System.out.println("backend stub on port " + stub.m_Server.getAddress().getPort());
    }

    // The string or literal value of a top-level field of a flat JSON object, null when absent.
    private static String field(String json, String name)
    {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(\\w+))").matcher(json);
        return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : null;
    }

    private static String query(HttpExchange exchange, String name)
    {
        Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody())
        {
            outputStream.write(bytes);
        }
    }

    private void auth(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (!m_AuthId.equals(field(body, "auth_id")) || !m_AuthSecret.equals(field(body, "auth_secret")))
        {
            reply(exchange, 200, "application/json", "{\"deactivated\":true}");
            return;
        }

        String player = field(body, "player_id");
        String token = UUID.randomUUID().toString();
        m_LatestTokens.put(player, token);

        if ("true".equals(field(body, "new_user")) && m_NewUsers.add(player))
            System.out.println("new user " + player + " from " + field(body, "source") + "_" + field(body, "source_platform")
                    + "_" + field(body, "source_ad_type") + "_" + field(body, "event_label"));

        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        reply(exchange, 200, "application/json", "{\"big_data_endpoint\":\"" + base + "/publish?access_token=" + token + "\"}");
    }

    private void publish(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        // Only a player's latest token is taken: a newer auth, or a restart, refuses the older ones.
        if (!m_LatestTokens.containsValue(String.valueOf(query(exchange, "access_token"))))
        {
            reply(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }

        StringBuilder ids = new StringBuilder();
        Matcher matcher = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"").matcher(body);

        while (matcher.find())
        {
            String event = new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8);

            if (!EVENT.matcher(event).matches())
            {
                reply(exchange, 400, "application/json", "{\"error\":\"malformed event\"}");
                return;
            }

            m_Events.add(event);
            System.out.println("event " + event);
            ids.append(ids.length() == 0 ? "\"" : ",\"").append(m_Events.size()).append("\"");
        }

        reply(exchange, 200, "application/json", "{\"messageIds\":[" + ids + "]}");
    }

    private void track(HttpExchange exchange) throws IOException
    {
        String player = query(exchange, "player_id");

        if (player != null && m_TrackedPlayers.add(player))
            System.out.println("tracked player " + player + " of game " + query(exchange, "game_id"));

        reply(exchange, 200, "text/html", "<html><body>Tracked</body></html>");
    }
}
