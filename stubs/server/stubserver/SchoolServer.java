/*
 * Stand-in for the school's timetable server and the debug upload server, which can't be had.
 * Written from the app's requests (data.DataDownloader, util.Log.send) and its parser
 * (data.DataParser): it reads the timetable file (stubs/server/timetable.txt) and computes each
 * one-line JSON reply from it. Every school host gets the same data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Reads the semicolon-separated timetable file once, in the constructor, into components, a
 * group-to-component map, six id-to-name tables and the courses, rejects any course with an
 * unknown id or a day outside 0 to 6, and sorts the courses by start minute before the HTTP server
 * on the host resolved from timetable.example starts. Each body posted to /android/data.php is
 * split into multipart fields, and answer picks one reply by field: getSchool, getComp, getGroup,
 * or else getWeek, which returns the same seven days of that group's courses for every week from 0
 * to 52. Every table key is a hash of the table's text, so a table whose key the app sends back
 * comes without its values. Bad ids and unparsable numbers raise IllegalArgumentException
 * (NumberFormatException included), which becomes a 400 reply. A logsFile upload to
 * /android_debug.php is saved only if it opens as a zip with at least one entry, and it becomes
 * lastUpload.
 */
public class SchoolServer {

    /** The six name tables in DataParser's order; "groupe" lines also make the group list. */
    private static final List<String> TABLES = List.of("enseignant", "salle", "groupe", "matiere", "categorie", "couleur");
    private static final int GROUPS = 2;
    /** Each reply's data stays valid for three days. */
    private static final long VALIDITY = 3 * 86400L;
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private record Course(List<Integer> groups, int day, int start, int duration, int module, int category, int color,
            List<Integer> teachers, List<Integer> rooms, String notes) {
    }

    private final HttpServer http;
    private final Path uploads;
    private volatile Path lastUpload;
    private final SortedMap<Integer, String> comps = new TreeMap<>();
    private final Map<Integer, Integer> groupComp = new HashMap<>();
    private final List<SortedMap<Integer, String>> tables = new ArrayList<>();
    private final List<Course> courses = new ArrayList<>();
    private final long pubKey;

    public static SchoolServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/timetable.txt"));
    }

    public static SchoolServer start(int port, Path data) throws IOException {
        return new SchoolServer(port, data);
    }

    public static void main(String[] args) throws Exception {
        SchoolServer server = args.length > 1 ? start(Integer.parseInt(args[0]), Paths.get(args[1]))
                : start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Serveur de l'école sur le port " + server.http.getAddress().getPort()
                + ", logs reçus dans " + server.uploads);
        Thread.currentThread().join();
    }

    private SchoolServer(int port, Path data) throws IOException {
        String text = Files.readString(data, UTF_8);
        pubKey = key(text);
        for (int i = 0; i < TABLES.size(); i++)
            tables.add(new TreeMap<>());
        for (String line : text.split("\n")) {
            String[] f = line.trim().split(";", -1);
            if (f[0].isEmpty() || f[0].startsWith("#"))
                continue;
            if (f[0].equals("composante")) {
                comps.put(Integer.parseInt(f[1]), f[2]);
            } else if (f[0].equals("groupe")) {
                groupComp.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                tables.get(GROUPS).put(Integer.parseInt(f[1]), f[3]);
            } else if (f[0].equals("cours")) {
                courses.add(new Course(ints(f[1]), Integer.parseInt(f[2]), LocalTime.parse(f[3]).toSecondOfDay() / 60,
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                        ints(f[8]), ints(f[9]), f[10]));
            } else if (TABLES.contains(f[0])) {
                tables.get(TABLES.indexOf(f[0])).put(Integer.parseInt(f[1]), f[2]);
            } else {
                throw new IllegalStateException("Ligne inconnue : " + line);
            }
        }
        for (Course c : courses)
            if (c.day < 0 || c.day > 6 || !tables.get(GROUPS).keySet().containsAll(c.groups)
                    || !tables.get(0).keySet().containsAll(c.teachers) || !tables.get(1).keySet().containsAll(c.rooms)
                    || !tables.get(3).containsKey(c.module) || !tables.get(4).containsKey(c.category)
                    || !tables.get(5).containsKey(c.color))
                throw new IllegalStateException("Cours aux identifiants inconnus : " + c);
        courses.sort(Comparator.comparingInt(Course::start));

        uploads = Files.createTempDirectory("logs-recus");
        // Listens where the hosts file points the code's host names (stubs/hosts).
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("timetable.example"), port), 0);
        http.createContext("/android/data.php", this::school);
        http.createContext("/android_debug.php", this::upload);
        http.createContext("/", ex -> send(ex, 404, "Erreur : page inconnue"));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Where the received log zips are kept. */
    public Path uploads() {
        return uploads;
    }

    /** The last log zip received, or null. */
    public Path lastUpload() {
        return lastUpload;
    }

    private void school(HttpExchange ex) throws IOException {
        try {
            send(ex, 200, answer(parts(ex)));
        } catch (IllegalArgumentException e) {
            send(ex, 400, "Erreur : " + e.getMessage());
        }
    }

    private String answer(Map<String, String> p) {
        long endTime = System.currentTimeMillis() / 1000 + VALIDITY;
        if (p.containsKey("getSchool"))
            return "[{\"type\":0,\"comps\":" + list(comps) + "}]";
        if (p.containsKey("getComp")) {
            int comp = Integer.parseInt(p.get("getComp"));
            if (!comps.containsKey(comp))
                throw new IllegalArgumentException("composante inconnue");
            SortedMap<Integer, String> groups = new TreeMap<>(tables.get(GROUPS));
            groups.keySet().removeIf(g -> groupComp.get(g) != comp);
            return "[{\"type\":1,\"compID\":" + comp + ",\"compKey\":" + key(groups.toString()) + ",\"pubKey\":" + pubKey
                    + ",\"endTime\":" + endTime + ",\"groups\":" + list(groups) + "}]";
        }
        String id = p.containsKey("getGroup") ? p.get("getGroup") : p.get("getWeek");
        if (id == null)
            throw new IllegalArgumentException("requête inconnue");
        int group = Integer.parseInt(id);
        if (!groupComp.containsKey(group))
            throw new IllegalArgumentException("groupe inconnu");
        String head = "\"compID\":" + groupComp.get(group) + ",\"groupID\":" + group + ",\"endTime\":" + endTime
                + ",\"pubKey\":" + pubKey;
        if (p.containsKey("getGroup")) {
            List<String> bdds = new ArrayList<>();
            for (int i = 0; i < TABLES.size(); i++) {
                // A table whose key the app sent back is unchanged: only its key is given.
                long key = key(tables.get(i).toString());
                boolean known = String.valueOf(key).equals(p.get("bdd" + i));
                bdds.add("{\"bddKey\":" + key + (known ? "" : ",\"values\":" + list(tables.get(i))) + "}");
            }
            return "[{\"type\":2," + head + ",\"bdds\":[" + String.join(",", bdds) + "]}]";
        }
        int year = Integer.parseInt(p.get("year")), week = Integer.parseInt(p.get("week"));
        // util.Time numbers weeks WEEK_OF_YEAR - 1 (Locale.FRANCE), so 0 to 52; every week has the
        // same courses.
        if (week < 0 || week > 52)
            throw new IllegalArgumentException("semaine inconnue");
        List<String> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            List<String> modules = new ArrayList<>();
            for (Course c : courses)
                if (c.day == d && c.groups.contains(group))
                    modules.add("{\"startTime\":" + c.start + ",\"duration\":" + c.duration + ",\"color\":" + c.color
                            + ",\"category\":" + c.category + ",\"name\":" + c.module + ",\"teachers\":" + c.teachers
                            + ",\"rooms\":" + c.rooms + ",\"groups\":" + c.groups + ",\"notes\":" + quote(c.notes) + "}");
            days.add("{\"day\":" + d + ",\"modules\":[" + String.join(",", modules) + "]}");
        }
        return "[{\"type\":3," + head + ",\"week\":" + week + ",\"year\":" + year + ",\"days\":["
                + String.join(",", days) + "]}]";
    }

    private void upload(HttpExchange ex) throws IOException {
        String zip = parts(ex).get("logsFile");
        byte[] bytes = zip == null ? new byte[0] : zip.getBytes(ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            if (in.getNextEntry() == null)
                throw new IOException();
        } catch (IOException e) {
            send(ex, 400, "Erreur : fichier de logs absent ou illisible");
            return;
        }
        lastUpload = Files.write(Files.createTempFile(uploads, "logs-", ".zip"), bytes);
        send(ex, 200, "0");
    }

    /** The parts of a multipart/form-data body, each kept byte for byte in an ISO-8859-1 string. */
    private static Map<String, String> parts(HttpExchange ex) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        if (type == null || !type.contains("boundary="))
            return parts;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(end < 0 ? "" : part.substring(0, end));
            if (name.find())
                parts.put(name.group(1), part.substring(end + 4, Math.max(end + 4, part.length() - 2)));
        }
        return parts;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(out);
            }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }

    private static String list(Map<Integer, String> names) {
        return names.entrySet().stream().map(e -> "{\"id\":" + e.getKey() + ",\"name\":" + quote(e.getValue()) + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static List<Integer> ints(String s) {
        return s.isEmpty() ? List.of() : Arrays.stream(s.split(",")).map(Integer::valueOf).collect(Collectors.toList());
    }

    /** A key that changes with the text it is made from, never 0 (the app's "none"). */
    private static long key(String text) {
        return (text.hashCode() & 0x7fffffffL) + 1;
    }
}
