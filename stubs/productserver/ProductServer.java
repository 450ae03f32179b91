package productserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's product server, which cannot be had. It listens on 127.0.0.1 only and
 * answers from the data files in its data folder (products.json, promos.json, series.json, files/,
 * audio/), read anew on every request:
 * <ul>
 * <li>GET /app/products, /app/promos, /app/series: the lists, with each relative image/audio path
 * made a full URL against the request's Host header.</li>
 * <li>POST /app/products/{id}/download with the purchase receipt JSON: 402 (unpaid, no audio URL)
 * unless the receipt's purchaseToken was marked paid by {@link #markPaid} and its productId is the
 * product's productIdentifier; then {"audioUrl": ...}.</li>
 * <li>GET /app/products/{id}/audio?token=...: the full audio file, for a paid token only.</li>
 * <li>GET /files/...: covers, promo and series images, previews.</li>
 * </ul>
 * Start it: {@code java -cp <gson jar> stubs/productserver/ProductServer.java [port] [data dir]}
 * (defaults 8088 and stubs/productserver/data), or from a test: {@code new ProductServer(8088,
 * new File("stubs/productserver/data")).start()}, then {@code markPaid(token)} and {@code stop()}.
 * Nothing marks a token paid but a test's own call of {@link #markPaid}.
 */
public class ProductServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final int port;
    private final File dataDir;
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;

    public ProductServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File data = new File(args.length > 1 ? args[1] : "stubs/productserver/data");
        ProductServer productServer = new ProductServer(port, data);
        productServer.start();
        System.out.println("Product server stand-in on " + productServer.getBaseUrl() + " serving " + data.getAbsolutePath());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** A test's own call: the purchase with this token counts as paid from now on. */
    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
            boolean get = method.equals("GET") || method.equals("HEAD");

            if (get && path.length == 2 && path[0].equals("app")) {
                switch (path[1]) {
                    case "products":
                        JsonArray products = readArray("products.json");
                        for (JsonElement product : products) {
                            product.getAsJsonObject().remove("audio");
                        }
                        sendJson(exchange, 200, resolve(products, base, "coverSmall", "coverLarge", "preview"));
                        return;
                    case "promos":
                        sendJson(exchange, 200, resolve(readArray("promos.json"), base, "image"));
                        return;
                    case "series":
                        sendJson(exchange, 200, resolve(readArray("series.json"), base, "imageSmall", "imageLarge"));
                        return;
                }
            } else if (path.length == 4 && path[0].equals("app") && path[1].equals("products")) {
                JsonObject product = findProduct(path[2]);
                if (product == null) {
                    sendError(exchange, 404, "no such product");
                } else if (method.equals("POST") && path[3].equals("download")) {
                    download(exchange, product, base);
                } else if (get && path[3].equals("audio")) {
                    String token = query(exchange, "token");
                    if (token != null && paidTokens.contains(token) && product.has("audio")) {
                        sendFile(exchange, new File(dataDir, product.get("audio").getAsString()));
                    } else {
                        sendError(exchange, 403, "not paid");
                    }
                } else {
                    sendError(exchange, 404, "not found");
                }
                return;
            } else if (get && path.length > 1 && path[0].equals("files")) {
                File files = new File(dataDir, "files").getCanonicalFile();
                File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length())).getCanonicalFile();
                if (file.toPath().startsWith(files.toPath()) && file.isFile()) {
                    sendFile(exchange, file);
                    return;
                }
            }
            sendError(exchange, 404, "not found");
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange, JsonObject product, String base) throws IOException {
        JsonObject receipt;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            receipt = gson.fromJson(reader, JsonObject.class);
        } catch (RuntimeException e) {
            receipt = null;
        }
        String token = receipt == null ? null : string(receipt, "purchaseToken");
        if (token == null || token.isEmpty()) {
            sendError(exchange, 400, "no purchase token in the receipt");
            return;
        }
        boolean paid = paidTokens.contains(token)
                && string(product, "productIdentifier") != null
                && string(product, "productIdentifier").equals(string(receipt, "productId"));
        if (!paid) {
            sendError(exchange, 402, "purchase not paid");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("audioUrl", base + "app/products/" + URLEncoder.encode(string(product, "_id"), "UTF-8")
                + "/audio?token=" + URLEncoder.encode(token, "UTF-8"));
        sendJson(exchange, 200, answer);
    }

    private JsonObject findProduct(String id) throws IOException {
        for (JsonElement product : readArray("products.json")) {
            if (id.equals(string(product.getAsJsonObject(), "_id"))) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray readArray(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonArray.class);
        }
    }

    /** Makes each named field that holds a relative path a full URL against base. */
    private static JsonArray resolve(JsonArray items, String base, String... fields) {
        for (JsonElement item : items) {
            for (String field : fields) {
                String value = string(item.getAsJsonObject(), field);
                if (value != null && !value.contains("://")) {
                    item.getAsJsonObject().addProperty(field, base + value);
                }
            }
        }
        return items;
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(exchange, code, error);
    }

    private void sendJson(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Sends a file whole, or the part a "Range: bytes=from-[to]" header asks for. */
    private void sendFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length();
        long from = 0;
        long to = total - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                length -= read;
            }
        }
    }
}
