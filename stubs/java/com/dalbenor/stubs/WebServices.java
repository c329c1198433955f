// Stand-in for the three web services the app names: the box-art search and its images
// (www.boxart.example, BoxArtFetcher), the state exchange (www.savestates.example, StateExchange)
// and the update list (emulator-updates.example/versions.txt, AppSettings.checkForUpdates).
// One small HTTP service on 127.0.0.1. The app keeps its URLs and reaches it through the JVM's
// HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive in
// proxy form and their host tells which service is meant; a direct request goes by its path.
// Its data folder holds boxart/ (the images searches answer from, named by game id or title
// words), exchange/ (uploaded states and screens, index.txt lists key, date, id and name) and
// versions.txt (lines "<package>: <versionCode>").
// Run: java -cp target/classes com.dalbenor.stubs.WebServices <port> <data folder>
package com.dalbenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebServices {
    static final String BOXART   = "www.boxart.example";
    static final String EXCHANGE = "www.savestates.example";
    static final String UPDATES  = "emulator-updates.example";

    private final HttpServer server;
    private final File boxArt;
    private final File exchange;
    private final File versions;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public WebServices(int port, File data) throws IOException {
        boxArt   = new File(data, "boxart");
        exchange = new File(data, "exchange");
        versions = new File(data, "versions.txt");
        boxArt.mkdirs();
        exchange.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                x.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Request lines served so far ("METHOD host/path?query"), newest last */
    public List<String> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: WebServices <port> <data folder>");
            System.exit(2);
        }
        WebServices s = new WebServices(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web services on 127.0.0.1:" + s.getPort() + ", data in " + new File(args[1]).getAbsolutePath());
        System.out.println("Start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    private void handle(HttpExchange x) throws IOException {
        URI    uri  = x.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath();
        String host = uri.getHost() != null ? uri.getHost() : x.getRequestHeaders().getFirst("Host");

        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();

        // A request made straight to the service (not through the proxy) goes by its path.
        if (!host.equals(BOXART) && !host.equals(EXCHANGE) && !host.equals(UPDATES))
            host = path.startsWith("/boxart/") ? BOXART : path.startsWith("/exchange/") ? EXCHANGE : UPDATES;

        Map<String, String> params = parse(uri.getRawQuery());

        if (x.getRequestMethod().equals("POST"))
            params.putAll(parse(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8)));

        String line = x.getRequestMethod() + " " + host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        requests.add(line);
        System.out.println(line);

        if (host.equals(BOXART) && path.equals("/boxart/"))
            send(x, 200, "text/plain", searchBoxArt(params.get("id"), params.get("name")).getBytes(StandardCharsets.UTF_8));
        else if (host.equals(BOXART) && path.startsWith("/boxart/images/"))
            sendFile(x, findFile(boxArt, path.substring("/boxart/images/".length())), "image/" + extension(path));
        else if (host.equals(EXCHANGE) && path.equals("/exchange/"))
            exchange(x, params);
        else if (host.equals(UPDATES) && path.equals("/versions.txt"))
            sendFile(x, versions, "text/plain");
        else
            send(x, 404, "text/plain", new byte[0]);
    }

//
// BOX ART: THE IMAGE WHOSE NAME IS THE GAME ID, ELSE THE ONE WHOSE NAME WORDS ARE ALL IN THE
// SEARCHED NAME (MOST WORDS WIN); THE ANSWER IS THE IMAGE URL OR AN EMPTY LINE
//

    String searchBoxArt(String id, String name) {
        Set<String> words = new HashSet<String>(Arrays.asList(words(name)));
        File[]      files = boxArt.listFiles();
        File        best  = null;
        int         score = 0;

        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String base = f.getName().replaceAll("\\.[^.]*$", "").toLowerCase();

                if (!f.isFile() || !f.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp)"))
                    continue;

                if (id != null && base.equals(id.toLowerCase())) {
                    best = f;
                    break;
                }

                String[] w = words(base);

                if (w.length > score && words.containsAll(Arrays.asList(w))) {
                    best  = f;
                    score = w.length;
                }
            }
        }

        if (best == null)
            return "";

        try {
            return "http://" + BOXART + "/boxart/images/" + URLEncoder.encode(best.getName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return "";
        }
    }

    private static String[] words(String s) {
        s = s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
        return s.isEmpty() ? new String[0] : s.split(" ");
    }

//
// STATE EXCHANGE: POST action=list&id=..&name=..[&state=..&screen=..] STORES A STATE AND ITS
// SCREEN WHEN ALL ARE GIVEN, THEN LISTS THE STATES FOR THAT ID, NEWEST FIRST;
// GET ?action=screen&key=.. AND ?action=state&key=.. SERVE THEM
//

    private void exchange(HttpExchange x, Map<String, String> params) throws IOException {
        String action = params.get("action");
        String key    = params.get("key");

        if ("screen".equals(action) || "state".equals(action)) {
            sendFile(x, key != null && key.matches("\\d+") ? new File(exchange, key + ("state".equals(action) ? ".sta" : ".png")) : null,
                     "state".equals(action) ? "application/octet-stream" : "image/png");
            return;
        }

        String id = params.get("id");

        if (!"list".equals(action) || id == null || id.isEmpty()) {
            send(x, 400, "text/plain", new byte[0]);
            return;
        }

        String name   = params.get("name") == null ? "" : params.get("name").replaceAll("[\\r\\n\\t]+", " ").trim();
        String state  = params.get("state");
        String screen = params.get("screen");

        if (!name.isEmpty() && state != null && screen != null)
            store(id, name, Base64.getMimeDecoder().decode(state), Base64.getMimeDecoder().decode(screen));

        StringBuilder out = new StringBuilder();

        for (String[] e : index())
            if (e[2].equals(id))
                out.insert(0, "<key>" + e[0] + "</key><name>" + e[3] + "</name><date>" + e[1] + "</date>\n");

        send(x, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void store(String id, String name, byte[] state, byte[] screen) throws IOException {
        int key = 1;

        for (String[] e : index())
            key = Math.max(key, Integer.parseInt(e[0]) + 1);

        Files.write(new File(exchange, key + ".sta").toPath(), state);
        Files.write(new File(exchange, key + ".png").toPath(), screen);

        String entry = key + "\t" + (System.currentTimeMillis() / 1000) + "\t" + URLEncoder.encode(id, "UTF-8") + "\t"
                     + URLEncoder.encode(name, "UTF-8") + "\n";

        Files.write(new File(exchange, "index.txt").toPath(), entry.getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** Entries of the exchange index as {key, date, id, name}, oldest first */
    private synchronized List<String[]> index() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        File           f    = new File(exchange, "index.txt");

        if (f.exists())
            for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] e = s.split("\t");

                if (e.length == 4) {
                    e[2] = URLDecoder.decode(e[2], "UTF-8");
                    e[3] = URLDecoder.decode(e[3], "UTF-8");
                    list.add(e);
                }
            }

        return list;
    }

//
// PLUMBING
//

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();

        if (query != null)
            for (String p : query.split("&")) {
                int i = p.indexOf('=');

                if (i > 0)
                    map.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }

        return map;
    }

    /** The file of that plain name in the folder, or null */
    private static File findFile(File dir, String name) {
        return name.contains("/") || name.contains("\\") || name.startsWith(".") ? null : new File(dir, name);
    }

    private static String extension(String path) {
        String e = path.replaceAll("^.*\\.", "").toLowerCase();
        return e.equals("jpg") ? "jpeg" : e;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;

        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);

        return out.toByteArray();
    }

    private static void sendFile(HttpExchange x, File f, String type) throws IOException {
        if (f == null || !f.isFile())
            send(x, 404, "text/plain", new byte[0]);
        else
            send(x, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);

        if (body.length > 0)
            x.getResponseBody().write(body);
    }
}
