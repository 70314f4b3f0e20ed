/*
 * Stand-in for the app's server (ServerRequest.mainUrl and ERequestHelper's endpoints): a small working replacement
 * that serves HTTP on 127.0.0.1 from the data in stubs/server/data.json, in the answer envelope that OKHttpUtils reads:
 * {"success": true|false, "msg": "...", "data": ...}. It runs as its own program (port from the first argument) and
 * in-process in tests (AppServer.start(0)). State changes live in memory for the life of the process.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AppServer {

    public static final String CONTEXT = "/bravivio_fengqiao/";

    public interface Endpoint {
        /** Answers one request: returns the envelope (use ok/fail). */
        JSONObject answer(Map<String, Object> params);
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    final JSONObject data;
    final File uploadDir;

    private AppServer(int port, File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        uploadDir = Files.createTempDirectory("appserver-files").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT, this::handle);
        AppEndpoints.register(this);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the seed data beside this file. */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(port, new File(System.getProperty("appserver.data", "stubs/server/data.json")));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("app server stand-in at " + server.getUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for ServerRequest.mainUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + CONTEXT;
    }

    public void add(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public JSONObject getData() {
        return data;
    }

    static JSONObject ok(String msg, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    static JSONObject fail(String msg) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("msg", msg);
        return answer;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("files/")) {
                File file = new File(uploadDir, new File(path.substring("files/".length())).getName());
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    type = "application/octet-stream";
                } else {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                Map<String, Object> params = readParams(exchange);
                Endpoint endpoint = endpoints.get(path.replaceAll("/+", "/"));
                JSONObject answer;
                synchronized (this) {
                    answer = endpoint == null ? fail("未知的请求：" + path) : endpoint.answer(params);
                }
                body = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields of a GET query, an url-encoded POST or a multipart POST (a file part is stored, its value is the File). */
    private Map<String, Object> readParams(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            parseMultipart(body, "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""), params);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, Object> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String boundary, Map<String, Object> params) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) continue;
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                File file = new File(uploadDir, System.nanoTime() + "_" + new File(fileName).getName());
                Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                params.put(name, file);
            }
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    JSONArray table(String name) {
        JSONArray table = data.getJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            data.put(name, table);
        }
        return table;
    }

    /** The first row of a table whose field equals the value (compared as text). */
    JSONObject find(String table, String field, Object value) {
        for (Object row : table(table)) {
            JSONObject object = (JSONObject) row;
            if (value != null && String.valueOf(value).equals(object.getString(field))) return object;
        }
        return null;
    }
}
