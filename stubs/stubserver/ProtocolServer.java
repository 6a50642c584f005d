// Stand-in for the protocol server and the receipts server, used by runs and tests.
// Every reply is computed from the request and the data folder, which is read again at each
// request: DATA/<index file> for the index, and one folder DATA/sets/<ID>/ per protocol set holding
// set.plist (its entry in the index's protocolList), toc.plist (its table of contents, with the
// page links of its PDFs under "links") and files/ (the PDFs and PNG icons it serves).
package stubserver;

import com.draritia.pppbase.PListParser;
import com.draritia.pppbase.PListWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProtocolServer {

    private interface Route {
        Reply serve(HttpExchange exchange) throws Exception;
    }

    private record Reply(int status, String type, byte[] body) {
    }

    private final File dataDir;
    private final HttpServer server;
    private final List<Map<String, Object>> acceptedReceipts = new CopyOnWriteArrayList<>();

    /** Binds 127.0.0.1 at once; port 0 takes any free port. */
    public ProtocolServer(File dataDir, int port) {
        this.dataDir = dataDir;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        route("/getIndex.php", this::index);
        route("/getToc.php", this::toc);
        route("/files/", this::file);
        route("/sig/capture", this::capture);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The parsed bodies of the receipts that POST /sig/capture accepted, oldest first. */
    public List<Map<String, Object>> getAcceptedReceipts() {
        return Collections.unmodifiableList(new ArrayList<>(acceptedReceipts));
    }

    /** Arguments: [port] [dataDir], by default 8080 and stubs/data. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ProtocolServer server = new ProtocolServer(new File(args.length > 1 ? args[1] : "stubs/data"), port);
        server.start();
        System.out.println(server.getUrl());
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            Reply reply;
            try {
                reply = route.serve(exchange);
            } catch (Throwable t) {
                reply = text(500, t.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
            exchange.close();
        });
    }

    /** GET /getIndex.php?...&file=NAME: DATA/NAME with protocolList built from the set folders. */
    private Reply index(HttpExchange exchange) throws IOException {
        String name = query(exchange).get("file");
        if (name == null || name.contains("/") || name.contains("\\") || !new File(dataDir, name).isFile()) {
            return text(404, "Unknown index file: " + name);
        }
        Map<String, Object> root = readDict(new File(dataDir, name));
        List<Object> protocolList = new ArrayList<>();
        File[] sets = new File(dataDir, "sets").listFiles();
        if (sets != null) {
            Arrays.sort(sets);
            for (File set : sets) {
                if (new File(set, "set.plist").isFile()) {
                    protocolList.add(readDict(new File(set, "set.plist")));
                }
            }
        }
        root.put("protocolList", protocolList);
        return plist(root);
    }

    /** GET /getToc.php?...&protocol=ID: the set's toc.plist, with files and icons computed. */
    private Reply toc(HttpExchange exchange) throws Exception {
        String id = query(exchange).get("protocol");
        File set = setDir(id);
        if (set == null || !new File(set, "toc.plist").isFile()) {
            return text(404, "Unknown protocol set: " + id);
        }
        Map<String, Object> toc = readDict(new File(set, "toc.plist"));
        @SuppressWarnings("unchecked")
        Map<String, Object> links = (Map<String, Object>) toc.remove("links");
        toc.put("files", fileEntries(id, set, ".pdf", links));
        toc.put("icons", fileEntries(id, set, ".png", null));
        return plist(toc);
    }

    private Map<String, Object> fileEntries(String id, File set, String suffix, Map<String, Object> links)
            throws Exception {
        Map<String, Object> entries = new HashMap<>();
        File[] files = new File(set, "files").listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(suffix));
        for (File f : files == null ? new File[0] : files) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            Map<String, Object> entry = new HashMap<>();
            entry.put("url", getUrl() + "/files/" + id + "/"
                    + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            entry.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));
            entry.put("size", bytes.length);
            if (links != null && links.get(f.getName()) != null) {
                entry.put("hyperlinks", links.get(f.getName()));
            }
            entries.put(f.getName(), entry);
        }
        return entries;
    }

    /** GET /files/ID/NAME: the bytes of DATA/sets/ID/files/NAME. */
    private Reply file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File set = parts.length == 4 ? setDir(parts[2]) : null;
        File file = set == null ? null : new File(new File(set, "files"), parts[3]);
        if (file == null || !file.isFile()) {
            return text(404, "No such file: " + exchange.getRequestURI().getPath());
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    /** POST /sig/capture: accepts a receipt naming a served set and that set's current date. */
    private Reply capture(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return text(405, "POST only");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> receipt = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                receipt.put(key, json.get(key));
            }
        } catch (JSONException e) {
            return result(3, "Bad JSON: " + e.getMessage());
        }
        String id = String.valueOf(receipt.get("protocolID"));
        File set = setDir(id);
        if (set == null) {
            return result(1, "Unknown protocol set: " + id);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dates = (List<Map<String, Object>>) readDict(new File(set, "set.plist")).get("date");
        Object current = dates.get(0).get("date");
        if (!current.equals(receipt.get("dateVersion"))) {
            return result(2, "Wrong dateVersion " + receipt.get("dateVersion") + " for set " + id
                    + ": the current date is " + current);
        }
        acceptedReceipts.add(receipt);
        return result(0, null);
    }

    /** The folder of a served set: DATA/sets/ID holding a set.plist, else null. */
    private File setDir(String id) {
        if (id == null || !id.matches("[0-9]+")) {
            return null;
        }
        File set = new File(new File(dataDir, "sets"), id);
        return new File(set, "set.plist").isFile() ? set : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readDict(File file) throws IOException {
        PListParser parser = new PListParser(null);
        if (!parser.parseFile(file) || !(parser.root instanceof Map)) {
            throw new IOException("Not a plist dict: " + file);
        }
        return (Map<String, Object>) parser.root;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Reply plist(Map<String, Object> root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PListWriter.writePlist(root, out);
        return new Reply(200, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static Reply result(int code, String message) throws JSONException {
        JSONObject json = new JSONObject().put("code", code);
        if (message != null) {
            json.put("message", message);
        }
        return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
