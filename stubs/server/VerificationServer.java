/*
 * Every request goes through one handler, which reads the whole body, records it in requests, and
 * then routes on the path as cut down by endpoint(). A multipart body has its file part hashed and
 * put into files before routing; any other non-empty body is parsed as JSON for the ai branch.
 * Uploads and later ai calls share only the files map, so an ai request succeeds only after an
 * upload has stored each hash it names, and picture() turns a missing or unknown hash into the
 * error answer. The answer's message code picks the HTTP status, and any exception raised while
 * building the answer becomes a 500 answer, so the client still receives a JSON reply.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the verification server that IdgApi talks to (the real one cannot be reached here).
 * A plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver, org.json for JSON) that serves
 * every path IdgApi builds from its baseUrl. No real OCR or face AI: every answer is computed from
 * what was sent and from the files stored by earlier uploads.
 * <ul>
 * <li>{@code /file-service/v1/addFile} (multipart) stores the "file" part and answers
 * {@code {"message":"IDG-00000000","object":{"hash":<SHA-256 of its bytes>,...}}}.</li>
 * <li>{@code /ai/v1/...} read the JSON body, look up the hashes it names among the stored files and
 * answer from what they measure in each image: brightness, contrast, sharpness and an 8x8
 * layout (from the pixels when the JDK can decode the file, else from its bytes). OCR answers
 * the type it was sent and what it read of each side; compare says whether two images match and
 * how closely (correlation of their layouts); liveness, card liveness and mask give a verdict
 * from the measures; liveness-3d also needs the far and near images to differ.</li>
 * <li>A missing hash field gives {@code IDG-00000001}, an unknown hash {@code IDG-00000002} (HTTP
 * 400), an unknown path {@code IDG-00000404} (HTTP 404).</li>
 * </ul>
 * A prefix before {@code /file-service/} or {@code /ai/v1/} is ignored, so custom endpoint URLs on
 * this server work too. Every request is kept in {@link #requests}. Run by hand:
 * {@code java -cp target/classes:<android-all jar> server.VerificationServer [port]} (see README).
 */
public class VerificationServer {
    public static final String SUCCESS = "IDG-00000000";
    public static final String BAD_REQUEST = "IDG-00000001";
    public static final String UNKNOWN_HASH = "IDG-00000002";
    public static final String NOT_FOUND = "IDG-00000404";

    /**
     * One request as the server received it.
     */
    public static class Request {
        public final String path;
        public final String query;
        /** Header names in lower case; the first value of each. */
        public final Map<String, String> headers;
        /** The JSON body, or null. */
        public final JSONObject json;
        /** Multipart text fields; a file part maps its name to its file name (e.g. "file" to "front.jpg"). */
        public final Map<String, String> fields;
        /** For an upload, the hash under which the file was stored; else null. */
        public final String hash;

        Request(String path, String query, Map<String, String> headers, JSONObject json,
                Map<String, String> fields, String hash) {
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.json = json;
            this.fields = fields;
            this.hash = hash;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private boolean log;

    private VerificationServer(HttpServer http) {
        this.http = http;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VerificationServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 = any free port).
     */
    public static VerificationServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        VerificationServer server = new VerificationServer(http);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for IdgApi.baseUrl / the CHANGE_BASE_URL extra. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The stored file with this hash, or null. */
    public byte[] file(String hash) {
        return hash == null ? null : files.get(hash);
    }

    public static void main(String[] args) throws Exception {
        VerificationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.log = true;
        System.out.println("Verification server stand-in at " + server.url()
                + " (launch the SDK with CHANGE_BASE_URL=" + server.url() + "); Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String contentType = headers.getOrDefault("content-type", "");
            Map<String, String> fields = new LinkedHashMap<>();
            JSONObject json = null;
            String hash = null;
            String endpoint = endpoint(path);
            if (contentType.startsWith("multipart/")) {
                byte[] file = parseMultipart(body, contentType, fields);
                if (file != null) {
                    hash = sha256(file);
                    files.put(hash, file);
                }
            } else if (body.length > 0) {
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    json = null;
                }
            }
            requests.add(new Request(path, query, Collections.unmodifiableMap(headers), json,
                    Collections.unmodifiableMap(fields), hash));
            if (endpoint.equals("/file-service/v1/addFile")) {
                answer = hash == null ? error(BAD_REQUEST, "no file part") : upload(hash, fields);
            } else if (!endpoint.startsWith("/ai/v1/")) {
                answer = error(NOT_FOUND, "no such endpoint: " + path);
            } else if (json == null) {
                answer = error(BAD_REQUEST, "body is not JSON");
            } else {
                answer = ai(endpoint, json);
            }
            if (answer == null) {
                answer = error(NOT_FOUND, "no such endpoint: " + path);
            }
            String message = answer.getString("message");
            status = message.equals(SUCCESS) ? 200 : message.equals(NOT_FOUND) ? 404 : 400;
            if (log) {
                System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                        + " " + (json != null ? json : fields) + " -> " + status + " " + answer);
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
            try {
                answer.put("message", "IDG-00000500").put("errors", String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The path from "/file-service/" or "/ai/v1/" on, so custom URLs with a prefix are served too. */
    static String endpoint(String path) {
        int i = path.indexOf("/file-service/");
        if (i < 0) i = path.indexOf("/ai/v1/");
        return i < 0 ? path : path.substring(i);
    }

    private JSONObject upload(String hash, Map<String, String> fields) throws JSONException {
        JSONObject object = new JSONObject()
                .put("hash", hash)
                .put("fileName", fields.get("file"))
                .put("title", fields.get("title"))
                .put("description", fields.get("description"))
                .put("size", files.get(hash).length);
        return success(object);
    }

    /** Answers one /ai/v1/ endpoint; null for a path it does not know. */
    private JSONObject ai(String endpoint, JSONObject json) throws JSONException {
        String e = endpoint.replace("/ai/v1/standard/", "/ai/v1/");
        boolean standard = endpoint.startsWith("/ai/v1/standard/");
        JSONObject object = new JSONObject();
        switch (e) {
            case "/ai/v1/ocr/id":
            case "/ai/v1/ocr/id/front": {
                Picture front = picture(json, "img_front");
                if (front.error != null) return front.error;
                object.put("type", json.opt("type")).put("front", front.describe());
                if (e.equals("/ai/v1/ocr/id") && json.has("img_back")) {
                    Picture back = picture(json, "img_back");
                    if (back.error != null) return back.error;
                    object.put("back", back.describe());
                }
                object.put("crop_param", json.optString("crop_param"))
                        .put("validate_postcode", json.optBoolean("validate_postcode"));
                return success(object);
            }
            case "/ai/v1/face/compare":
            case "/ai/v1/face/compare-general": {
                boolean general = e.endsWith("general");
                Picture a = picture(json, general ? "img_face1" : "img_front");
                if (a.error != null) return a.error;
                Picture b = picture(json, general ? "img_face2" : "img_face");
                if (b.error != null) return b.error;
                double similarity = a.similarity(b);
                double threshold = threshold(json.optString("thres_level"));
                boolean match = similarity >= threshold;
                object.put("match", match).put("msg", match ? "MATCH" : "NOMATCH")
                        .put("prob", round(similarity)).put("threshold", round(threshold));
                return success(object);
            }
            case "/ai/v1/face/mask": {
                Picture face = picture(json, "img");
                if (face.error != null) return face.error;
                // A mask covers the lower part of the face with a plain area: the lower half has
                // much less contrast than the upper half.
                double ratio = face.lowerContrast / Math.max(1, face.upperContrast);
                boolean masked = ratio < 0.5;
                object.put("masked", masked ? "yes" : "no").put("lower_upper_contrast", round(ratio));
                return success(object);
            }
            case "/ai/v1/card/liveness":
            case "/ai/v1/face/liveness": {
                Picture picture = picture(json, "img");
                if (picture.error != null) return picture.error;
                String fault = picture.fault();
                object.put("liveness", fault == null ? "success" : "failure")
                        .put("liveness_msg", fault == null ? "real " + (e.contains("card") ? "card" : "face") : fault)
                        .put("liveness_prob", round(picture.score()))
                        .put("mode", e.contains("card") ? "card" : standard ? "standard" : "iBETA");
                if (json.has("type")) object.put("type", json.opt("type"));
                return success(object);
            }
            case "/ai/v1/face/liveness-3d": {
                Picture far = picture(json, "far_img");
                if (far.error != null) return far.error;
                Picture near = picture(json, "near_img");
                if (near.error != null) return near.error;
                Picture scan = picture(json, "scan3d");
                if (scan.error != null) return scan.error;
                String fault = far.fault() != null ? "far: " + far.fault()
                        : near.fault() != null ? "near: " + near.fault()
                        : scan.fault() != null ? "scan3d: " + scan.fault()
                        // A face moving towards the camera changes the picture; the same picture
                        // twice has no depth.
                        : far.similarity(near) >= 99.5 ? "far and near images are the same" : null;
                object.put("liveness", fault == null ? "success" : "failure")
                        .put("liveness_msg", fault == null ? "real face" : fault)
                        .put("liveness_prob", round(Math.min(far.score(), near.score())))
                        .put("far_near_similarity", round(far.similarity(near)))
                        .put("mode", standard ? "standard" : "iBETA");
                return success(object);
            }
            default:
                return null;
        }
    }

    /** thres_level as a percentage (a fraction up to 1 is scaled); 80 when absent or not a number. */
    static double threshold(String level) {
        try {
            double v = Double.parseDouble(level);
            return v <= 1 ? v * 100 : v;
        } catch (NumberFormatException e) {
            return 80;
        }
    }

    /** The stored image named by a hash field of the request, or a Picture holding the error answer. */
    private Picture picture(JSONObject json, String key) throws JSONException {
        if (!json.has(key)) {
            return new Picture(error(BAD_REQUEST, "missing " + key));
        }
        String hash = json.optString(key);
        byte[] data = file(hash);
        if (data == null) {
            return new Picture(error(UNKNOWN_HASH, "unknown hash in " + key + ": " + hash));
        }
        return new Picture(hash, data);
    }

    private static JSONObject success(JSONObject object) throws JSONException {
        return new JSONObject().put("message", SUCCESS).put("object", object);
    }

    private static JSONObject error(String message, String reason) throws JSONException {
        return new JSONObject().put("message", message).put("errors", reason);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /**
     * What the server measures in a stored image: a grey grid of up to 64x64 samples taken from the
     * decoded pixels, or, when the JDK cannot decode the file, from its bytes.
     */
    static class Picture {
        final JSONObject error;
        String hash;
        int width, height, size;
        boolean decoded;
        double brightness, contrast, sharpness, upperContrast, lowerContrast;
        final double[] layout = new double[64];

        Picture(JSONObject error) {
            this.error = error;
        }

        Picture(String hash, byte[] data) {
            this.error = null;
            this.hash = hash;
            this.size = data.length;
            double[][] grid = null;
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) {
                    decoded = true;
                    width = image.getWidth();
                    height = image.getHeight();
                    int gw = Math.min(64, width), gh = Math.min(64, height);
                    grid = new double[gh][gw];
                    for (int y = 0; y < gh; y++) {
                        for (int x = 0; x < gw; x++) {
                            int rgb = image.getRGB(x * width / gw, y * height / gh);
                            grid[y][x] = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                grid = null;
            }
            if (grid == null) {
                int n = Math.max(1, Math.min(4096, data.length));
                int side = (int) Math.ceil(Math.sqrt(n));
                grid = new double[side][side];
                for (int i = 0; i < side * side; i++) {
                    grid[i / side][i % side] = data.length == 0 ? 0 : data[(int) ((long) (i % n) * data.length / n)] & 255;
                }
            }
            int gh = grid.length, gw = grid[0].length;
            brightness = mean(grid, 0, gh);
            contrast = deviation(grid, 0, gh);
            upperContrast = deviation(grid, 0, Math.max(1, gh / 2));
            lowerContrast = deviation(grid, gh / 2, gh);
            double diff = 0;
            int count = 0;
            for (double[] row : grid) {
                for (int x = 1; x < gw; x++, count++) diff += Math.abs(row[x] - row[x - 1]);
            }
            sharpness = count == 0 ? 0 : diff / count;
            int[] cells = new int[64];
            for (int y = 0; y < gh; y++) {
                for (int x = 0; x < gw; x++) {
                    int cell = (y * 8 / gh) * 8 + x * 8 / gw;
                    layout[cell] += grid[y][x];
                    cells[cell]++;
                }
            }
            for (int i = 0; i < 64; i++) layout[i] = cells[i] == 0 ? brightness : layout[i] / cells[i];
        }

        private static double mean(double[][] grid, int from, int to) {
            double sum = 0;
            int count = 0;
            for (int y = from; y < to; y++) for (double v : grid[y]) { sum += v; count++; }
            return count == 0 ? 0 : sum / count;
        }

        private static double deviation(double[][] grid, int from, int to) {
            double m = mean(grid, from, to), sum = 0;
            int count = 0;
            for (int y = from; y < to; y++) for (double v : grid[y]) { sum += (v - m) * (v - m); count++; }
            return count == 0 ? 0 : Math.sqrt(sum / count);
        }

        /** Why the image is not a live capture, or null. */
        String fault() {
            if (brightness < 40) return "too dark";
            if (brightness > 215) return "too bright";
            if (contrast < 12) return "flat image";
            if (sharpness < 4) return "blurred";
            return null;
        }

        /** 0..1: how much texture and detail the image has. */
        double score() {
            return Math.min(1, contrast / 50) * 0.5 + Math.min(1, sharpness / 20) * 0.5;
        }

        /** 0..100: correlation of the two 8x8 layouts (100 for the same image). */
        double similarity(Picture other) {
            if (hash.equals(other.hash)) return 100;
            double ma = 0, mb = 0;
            for (int i = 0; i < 64; i++) { ma += layout[i] / 64; mb += other.layout[i] / 64; }
            double ab = 0, aa = 0, bb = 0;
            for (int i = 0; i < 64; i++) {
                double a = layout[i] - ma, b = other.layout[i] - mb;
                ab += a * b;
                aa += a * a;
                bb += b * b;
            }
            if (aa == 0 || bb == 0) {
                return aa == bb ? Math.max(0, 100 - Math.abs(ma - mb) * 100 / 255) : 0;
            }
            return Math.max(0, ab / Math.sqrt(aa * bb)) * 100;
        }

        JSONObject describe() throws JSONException {
            return new JSONObject().put("hash", hash).put("size", size).put("decoded", decoded)
                    .put("width", width).put("height", height)
                    .put("brightness", round(brightness)).put("contrast", round(contrast))
                    .put("sharpness", round(sharpness))
                    .put("quality", fault() == null ? "good" : fault());
        }
    }

    /** Stores the "file" part's bytes as the result, its file name and the text parts in fields. */
    static byte[] parseMultipart(byte[] body, String contentType, Map<String, String> fields) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            Map<String, String> partHeaders = new HashMap<>();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) partHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String disposition = partHeaders.getOrDefault("content-disposition", "");
            String name = param(disposition, "name");
            String fileName = param(disposition, "filename");
            int contentStart = headerEnd + 4, contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            if (fileName != null) {
                if ("file".equals(name)) file = content;
                fields.put(name, fileName);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return file;
    }

    private static String param(String header, String key) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte v : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", v));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
