/*
 * Stand-in for the hunters' web service (/admin/websvc/*.php and /pages/...), which can't be had
 * here. It serves every call the app makes, from the data set in stubs/server/data (tab-separated
 * files, read again at each request, and the files under pages/) and from what the app sent it.
 * Start it alone with: java stubs/server/gr/landeto/hunterguide/server/HunterService.java 8080
 */
package gr.landeto.hunterguide.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HunterService {

    /** The record files of the four data calls, and the name of each one's timestamp column. */
    private static final Map<String, String[]> RECORDS = Map.of(
            "getthiramata", new String[]{"preys.tsv", "htimestamp"},
            "gettelephones", new String[]{"contacts.tsv", "ttimestamp"},
            "getenhmeroseis", new String[]{"news.tsv", "atimestamp"},
            "getkml", new String[]{"kml.tsv", "ktimestamp"});
    private static final Pattern JSON_STRING = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private final HttpServer server;
    private final Path data;
    /** Registration codes by regcode, each a row of codes.tsv; a profile is stored in its fields. */
    public final Map<String, Map<String, String>> codes = new LinkedHashMap<>();
    /** Alert states by alertid: 1 sent, 2 taken by the centre, 3 done. */
    public final Map<String, Integer> alerts = Collections.synchronizedMap(new HashMap<>());
    public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());
    /** Every request's path and query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger lastAlertId = new AtomicInteger();

    public HunterService(Path data, int port) throws IOException {
        this.data = data;
        for (Map<String, String> row : read("codes.tsv")) {
            codes.put(row.get("regcode"), row);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(System.getProperty("hunterguide.data", "stubs/server/data"));
        HunterService service = new HunterService(data, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web service stand-in at " + service.url() + ", data from " + data.toAbsolutePath());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String call = path.replaceFirst("^/admin/websvc/(\\w+)\\.php$", "$1");
        synchronized (this) {
            if (path.startsWith("/pages/")) {
                Path file = data.resolve("pages").resolve(path.substring("/pages/".length())).normalize();
                if (file.startsWith(data.resolve("pages")) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                    return;
                }
            } else if (RECORDS.containsKey(call)) {
                send(exchange, 200, records(RECORDS.get(call), Long.parseLong(query.getOrDefault("after", "0"))));
                return;
            } else if (call.equals("logentry")) {
                send(exchange, 200, login(query.get("regcode"), query.get("imei")));
                return;
            } else if (call.equals("recentry")) {
                Map<String, String> profile = json(body);
                Map<String, String> code = byIdcode(profile.remove("idcode"));
                if (code != null) {
                    profile.put("birthday", profile.get("birthday").replaceFirst("^0", ""));
                    code.putAll(profile);
                    send(exchange, 200, "{\"userdata\": {\"nosos\": " + code.get("nosos") + "}}");
                    return;
                }
            } else if (call.equals("sendalert") && byIdcode(query.get("idcode")) != null) {
                String alertId = Integer.toString(lastAlertId.incrementAndGet());
                alerts.put(alertId, 1);
                send(exchange, 200, "{\"state\": \"1\", \"alertid\": \"" + alertId + "\"}");
                return;
            } else if (call.equals("sendaccept") && alerts.containsKey(query.get("alertid"))) {
                int state = Math.min(3, alerts.get(query.get("alertid")) + 1);
                alerts.put(query.get("alertid"), state);
                send(exchange, 200, "{\"state\": \"" + state + "\"}");
                return;
            } else if (call.equals("sendmessage")) {
                messages.add(form(body));
                send(exchange, 200, "");
                return;
            }
        }
        send(exchange, 404, "not found");
    }

    /** State 0 unknown code, 1 no profile yet, 2 first device bound now, 3 the bound device, 4 another device. */
    private String login(String regcode, String imei) {
        Map<String, String> code = codes.get(regcode);
        if (code == null) {
            return "{\"state\": 0}";
        }
        String ids = "\"idcode\": " + quote(code.get("idcode")) + ", \"nosos\": " + code.get("nosos");
        if (code.get("name").isEmpty()) {
            return "{\"state\": 1, " + ids + "}";
        }
        int state = code.get("imei").isEmpty() ? 2 : code.get("imei").equals(imei) ? 3 : 4;
        if (state == 4) {
            return "{\"state\": 4}";
        }
        code.put("imei", imei);
        String profile = members(List.of("name", "middlename", "surname", "licensenum", "mobilephone", "alertphone", "amka",
                "bloodtype", "diseases", "allergies", "medication", "birthday"), code);
        return "{\"state\": " + state + ", " + ids + ", \"userdata\": {" + profile + "}}";
    }

    private Map<String, String> byIdcode(String idcode) {
        for (Map<String, String> code : codes.values()) {
            if (code.get("idcode").equals(idcode)) {
                return code;
            }
        }
        return null;
    }

    private String records(String[] source, long after) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> row : read(source[0])) {
            if (Long.parseLong(row.get(source[1])) > after) {
                out.append(out.length() == 0 ? "" : ", ").append("{").append(members(row.keySet(), row)).append("}");
            }
        }
        return "{\"userdata\": [" + out + "]}";
    }

    /** The given fields of a row as the members of a JSON object, strings all. */
    private static String members(Iterable<String> names, Map<String, String> row) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            out.append(out.length() == 0 ? "" : ", ").append(quote(name)).append(": ").append(quote(row.get(name)));
        }
        return out.toString();
    }

    /** The rows of a tab-separated file, each by the names of the first line. */
    private List<Map<String, String>> read(String file) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8);
        String[] names = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The string fields of a JSON object, nested ones included, as the app posts its profile. */
    private static Map<String, String> json(String text) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_STRING.matcher(text);
        while (matcher.find()) {
            Matcher escape = JSON_ESCAPE.matcher(matcher.group(2));
            StringBuilder value = new StringBuilder();
            while (escape.find()) {
                String e = escape.group(1);
                escape.appendReplacement(value, Matcher.quoteReplacement(e.length() == 5
                        ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                        : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e));
            }
            escape.appendTail(value);
            fields.put(matcher.group(1), value.toString());
        }
        return fields;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
