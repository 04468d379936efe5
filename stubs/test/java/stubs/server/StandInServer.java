// Stands in for the servers the app talks to: the backend (token refresh, get_apps2), the session
// server (.sgx files, updatettl), static files (bench files, pictures), the stream server (TCP) and
// the inputs listener (UDP). Everything listens on 127.0.0.1, on ephemeral ports.
//
// API:
//   static StandInServer start()             starts all listeners
//   String httpUrl()                         "http://127.0.0.1:<port>"
//   void put(String path, byte[]|String)     served at GET <path> (200, exact path, query ignored)
//   List<String> requests()                  "GET /path?query", "POST /path?query" ... in order
//   String lastBody(String path)             body of the last POST/PUT to path, or null
//   Backend:
//   String newRefreshToken()                 issues a refresh token (write it into settings.ini)
//     POST /api/front/token/refresh?refresh_token=<issued> -> {"token": "<fresh access token>"};
//          401 on an unknown or empty refresh token (the app never stores a new one: it stays valid)
//     GET (or POST) /api/front/get_apps2 with "Authorization: Bearer <issued access token>" ->
//          {"apps": [...], "offers": [...], "offers_available": [...], "packs": [...]}; 401 otherwise
//   void setApps(JSONArray apps)
//   void setOffers(JSONArray offers, JSONArray offersAvailable, JSONArray packs)
//   Session server: GET <base>/sgx_files[/json]/<uuid>.sgx are put() files (404 when not put);
//     GET <base>/updatettl/<uuid>[?rand=n] answers 200 and is counted:
//   int ttlUpdates(String uuid)
//   Any other GET not put: 404. Any other POST/PUT: 200, body kept for lastBody.
//   Stream server (TCP):
//   int streamPort()
//   void sendPacket(char type, byte[] payload)  [type byte][4-byte little-endian length][payload] to
//                                               every client, and to each later client on connect
//   byte[] received(int timeoutMs)           bytes clients sent since the last call (waits up to
//                                            timeoutMs for some), empty if none. The engine stand-in
//                                            sends 'P'/'R'/'I' packets of length 0 (pause, resume, IDR).
//   Inputs listener (UDP):
//   int inputPort()
//   String nextDatagram(int timeoutMs)       next datagram as UTF-8 text, null on timeout
//   void close()                             stops everything; connected stream clients see the cut
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInServer implements Closeable {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ServerSocket stream;
    private final DatagramSocket input;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> ttl = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private volatile JSONArray apps = new JSONArray();
    private volatile JSONArray offers = new JSONArray();
    private volatile JSONArray offersAvailable = new JSONArray();
    private volatile JSONArray packs = new JSONArray();
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private final ByteArrayOutputStream fromClients = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<String> datagrams = new LinkedBlockingQueue<>();

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    private StandInServer() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        stream = new ServerSocket(0, 50, local);
        executor.execute(this::accept);
        input = new DatagramSocket(0, local);
        executor.execute(this::listen);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public void put(String path, String body) {
        put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public String lastBody(String path) {
        return bodies.get(path);
    }

    public String newRefreshToken() {
        String token = UUID.randomUUID().toString();
        refreshTokens.add(token);
        return token;
    }

    public void setApps(JSONArray apps) {
        this.apps = apps;
    }

    public void setOffers(JSONArray offers, JSONArray offersAvailable, JSONArray packs) {
        this.offers = offers;
        this.offersAvailable = offersAvailable;
        this.packs = packs;
    }

    public int ttlUpdates(String uuid) {
        return ttl.getOrDefault(uuid, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        byte[] body = readAll(exchange.getRequestBody());
        if (method.equals("POST") || method.equals("PUT")) {
            bodies.put(path, new String(body, StandardCharsets.UTF_8));
        }
        try {
            if (path.equals("/api/front/token/refresh") && method.equals("POST")) {
                String refresh = param(query, "refresh_token");
                if (refresh == null || !refreshTokens.contains(refresh)) {
                    reply(exchange, 401, "{\"error\": \"invalid refresh token\"}");
                    return;
                }
                String access = UUID.randomUUID().toString();
                accessTokens.add(access);
                reply(exchange, 200, new JSONObject().put("token", access).toString());
            } else if (path.equals("/api/front/get_apps2")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
                    reply(exchange, 401, "{\"error\": \"not authorized\"}");
                    return;
                }
                reply(exchange, 200, new JSONObject().put("apps", apps).put("offers", offers)
                    .put("offers_available", offersAvailable).put("packs", packs).toString());
            } else if (path.contains("/updatettl/") && method.equals("GET")) {
                ttl.merge(path.substring(path.lastIndexOf('/') + 1), 1, Integer::sum);
                reply(exchange, 200, "OK");
            } else if (method.equals("GET")) {
                byte[] file = files.get(path);
                if (file == null) {
                    reply(exchange, 404, "not found");
                } else {
                    reply(exchange, 200, file);
                }
            } else {
                reply(exchange, 200, "OK");
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=") && pair.length() > name.length() + 1) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        if (body.startsWith("{")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public int streamPort() {
        return stream.getLocalPort();
    }

    public void sendPacket(char type, byte[] payload) {
        byte[] packet = new byte[5 + payload.length];
        packet[0] = (byte)type;
        for (int i = 0; i < 4; i++) {
            packet[1 + i] = (byte)(payload.length >>> (8 * i));
        }
        System.arraycopy(payload, 0, packet, 5, payload.length);
        synchronized (clients) {
            sent.add(packet);
            for (Socket client : new ArrayList<>(clients)) {
                write(client, packet);
            }
        }
    }

    private void write(Socket client, byte[] packet) {
        try {
            client.getOutputStream().write(packet);
            client.getOutputStream().flush();
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = stream.accept();
                synchronized (clients) {
                    clients.add(client);
                    for (byte[] packet : sent) {
                        write(client, packet);
                    }
                }
                executor.execute(() -> collect(client));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void collect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (fromClients) {
                    fromClients.write(buffer, 0, n);
                    fromClients.notifyAll();
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    public byte[] received(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (fromClients) {
            long left;
            while (fromClients.size() == 0 && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    fromClients.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            byte[] bytes = fromClients.toByteArray();
            fromClients.reset();
            return bytes;
        }
    }

    public int inputPort() {
        return input.getLocalPort();
    }

    private void listen() {
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                input.receive(packet);
                datagrams.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // closed
        }
    }

    public String nextDatagram(int timeoutMs) {
        try {
            return datagrams.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            stream.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            clients.clear();
        }
        input.close();
        executor.shutdownNow();
    }
}
