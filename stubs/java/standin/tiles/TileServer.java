// Stand-in for the location engine's road-tile host (https://tiles.geodata.example/proto, which
// cannot be had): serves GET {base}/{10-digit quadkey}.zip archives built from a small road network
// (stubs/tiles/roads.json), and HEAD with Last-Modified (the network file's time). An archive holds
// one entry {14-digit quadkey}.proto per zoom-14 tile under it that a road crosses: length-delimited
// Geom messages (see com.draradex.protobuf.DraradexProtobuf), the tile's nodes first, then its
// segments by node index. Listens on 127.0.0.1 under any base path; the engine is pointed at it with
// -Ddraradex.tiles=http://127.0.0.1:<port>/proto (or the bare http://127.0.0.1:<port>).
// Run: java -cp <classes>:<deps> standin.tiles.TileServer [port=8090] [roads=stubs/tiles/roads.json]
package standin.tiles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Reads a JSON road network at construction and maps each zoom-14 quadkey to every road segment
 * whose latitude/longitude bounding box touches that tile, then serves the result over HTTP on
 * 127.0.0.1. Only a request whose last path segment is ten quadkey digits plus .zip, sent with GET
 * or HEAD, is answered; anything else gets 404. GET counts the fetch and builds a zip in memory
 * with one entry per matching tile, holding length-delimited protobuf messages: nodes first, then
 * segments that point to nodes by their position in that node list. HEAD sends only headers. Every
 * archive gets the same Last-Modified, the network file's modification time.
 */
public class TileServer {
    static final int ZOOM = 14;

    private final HttpServer server;
    private final long lastModified;
    /** Zoom-14 quadkey to the segments ({from node, to node, speed in tenths}) crossing that tile. */
    private final Map<String, List<long[]>> tileSegments = new TreeMap<>();
    private final Map<Long, double[]> nodes = new LinkedHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private TileServer(HttpServer server, File roads) throws IOException {
        this.server = server;
        this.lastModified = roads.lastModified();
        JsonObject network = new JsonParser().parse(new String(Files.readAllBytes(roads.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : network.getAsJsonArray("nodes")) {
            JsonObject n = e.getAsJsonObject();
            nodes.put(n.get("id").getAsLong(), new double[] {n.get("lat").getAsDouble(), n.get("lon").getAsDouble()});
        }
        for (JsonElement e : network.getAsJsonArray("segments")) {
            JsonObject s = e.getAsJsonObject();
            long from = s.get("from").getAsLong();
            long to = s.get("to").getAsLong();
            double[] a = nodes.get(from);
            double[] b = nodes.get(to);
            // the segment goes into every tile its extent touches
            int x0 = tileX(Math.min(a[1], b[1])), x1 = tileX(Math.max(a[1], b[1]));
            int y0 = tileY(Math.max(a[0], b[0])), y1 = tileY(Math.min(a[0], b[0]));
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    tileSegments.computeIfAbsent(quadkey(x, y), k -> new ArrayList<>())
                            .add(new long[] {from, to, Math.round(s.get("speed").getAsDouble() * 10)});
                }
            }
        }
    }

    public static TileServer start(int port, File roads) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        TileServer tiles = new TileServer(server, roads);
        server.createContext("/", tiles::handle);
        server.start();
        return tiles;
    }

    public void stop() {
        server.stop(0);
    }

    /** The tile base URL, e.g. "http://127.0.0.1:8090/proto". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/proto";
    }

    /** How many times the archive was fetched with GET, e.g. requests("1202033122.zip"). */
    public int requests(String name) {
        return requests.getOrDefault(name, 0);
    }

    /** All GET requests served. */
    public int requests() {
        int total = 0;
        for (int count : requests.values()) {
            total += count;
        }
        return total;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // the archive name is the last path segment, whatever base path the engine is given
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String method = exchange.getRequestMethod();
            if (!name.matches("[0-3]{10}\\.zip") || !(method.equals("GET") || method.equals("HEAD"))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(lastModified)));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            requests.merge(name, 1, Integer::sum);
            byte[] body = archive(name.substring(0, 10));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** The zip of every road tile under the 10-digit quadkey. */
    byte[] archive(String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, List<long[]>> tile : tileSegments.entrySet()) {
                if (!tile.getKey().startsWith(prefix)) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(tile.getKey() + ".proto"));
                CodedOutputStream out = CodedOutputStream.newInstance(zip);
                List<Long> index = new ArrayList<>();
                for (long[] segment : tile.getValue()) {
                    for (int i = 0; i < 2; i++) {
                        if (!index.contains(segment[i])) {
                            index.add(segment[i]);
                            double[] node = nodes.get(segment[i]);
                            writeDelimited(out, 0, segment[i], Math.round(node[0] * 1e8), Math.round(node[1] * 1e8), 0, 0, 0);
                        }
                    }
                }
                for (long[] segment : tile.getValue()) {
                    writeDelimited(out, 1, 0, 0, 0, (int) segment[2], index.indexOf(segment[0]), index.indexOf(segment[1]));
                }
                out.flush();
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static void writeDelimited(CodedOutputStream out, int type, long nodeId, long lat, long lon, int speed, int start, int end) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        CodedOutputStream m = CodedOutputStream.newInstance(message);
        m.writeEnum(1, type);
        if (type == 0) {
            m.writeInt64(2, nodeId);
            m.writeInt64(3, lat);
            m.writeInt64(4, lon);
        } else {
            m.writeInt32(5, speed);
            m.writeInt32(6, start);
            m.writeInt32(7, end);
        }
        m.flush();
        out.writeUInt32NoTag(message.size());
        out.writeRawBytes(message.toByteArray());
    }

    static int tileX(double lon) {
        return (int) Math.floor((lon + 180) / 360 * (1 << ZOOM));
    }

    static int tileY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << ZOOM));
    }

    /** Bing-style quadkey, one digit per zoom level. */
    static String quadkey(int x, int y) {
        StringBuilder key = new StringBuilder(ZOOM);
        for (int i = ZOOM; i > 0; i--) {
            int mask = 1 << (i - 1);
            key.append((char) ('0' + ((x & mask) != 0 ? 1 : 0) + ((y & mask) != 0 ? 2 : 0)));
        }
        return key.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File roads = new File(args.length > 1 ? args[1] : "stubs/tiles/roads.json");
        TileServer tiles = start(port, roads);
        System.out.println("Road-tile stand-in at " + tiles.baseUrl() + " (roads from " + roads.getAbsolutePath() + ")");
    }
}
