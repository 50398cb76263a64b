// Stands in for the app's backend (and the network in front of it): an HTTP proxy on localhost that
// answers plain proxy requests and CONNECT tunnels (TLS with the generated certificate) itself,
// routing every request by path to Backend. JDK only.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Accepts loopback connections and handles each socket on a pooled thread. handle reads the
 * request line and headers; for a CONNECT to a host listed in hosts.txt it replies 200, then runs
 * the TLS server handshake on that same socket with the keystore's key and reads one request from
 * inside the tunnel. serve turns the query string and any form-urlencoded or multipart body into a
 * Request, passes it to Backend.handle, and writes a single response with Connection: close; a
 * null result becomes a 404 and an exception a 500. main writes the pid file only after binding,
 * and a daemon thread checks it every two seconds, exiting the process once the file is gone or
 * names another pid.
 */
public class Server {

    static class Request {
        String method, host, path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    static class Response {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];

        static Response of(int status, String type, byte[] body) {
            Response r = new Response();
            r.status = status;
            r.type = type;
            r.body = body;
            return r;
        }

        static Response json(Object o) {
            return of(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String type, String s) {
            return of(status, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    final Backend backend;
    final SSLSocketFactory tls;
    final Set<String> hosts = new HashSet<>();

    Server(Path dir) throws Exception {
        Path serverDir = dir.resolve("server");
        backend = new Backend(dir.resolve("server-db"));
        hosts.addAll(Files.readAllLines(serverDir.resolve("hosts.txt")));
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(serverDir.resolve("keystore.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]).toAbsolutePath();
        Server server = new Server(dir);
        Path pidFile = dir.resolve("server/server.pid");
        String pid = String.valueOf(ProcessHandle.current().pid());
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Files.write(pidFile, pid.getBytes(StandardCharsets.UTF_8));
        System.err.println("server: listening on 127.0.0.1:" + port + " (pid " + pid + ")");
        Thread watch = new Thread(() -> {
            // Ends once its pid file is gone or names another process (a clean or a newer start).
            while (true) {
                try {
                    Thread.sleep(2000);
                    if (!pid.equals(new String(Files.readAllBytes(pidFile), StandardCharsets.UTF_8).trim())) break;
                } catch (Exception e) {
                    break;
                }
            }
            System.err.println("server: pid file gone, stopping");
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket s = ss.accept();
            pool.execute(() -> server.handle(s));
        }
    }

    void handle(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] first = line.split(" ");
            Map<String, String> headers = readHeaders(in);
            // Unlike a real HTTP proxy, this never opens a connection to the named host: the
            // tunnel ends here, and its contents are answered by Backend.
            if (first[0].equals("CONNECT")) {
                String host = first[1].substring(0, first[1].lastIndexOf(':'));
                if (!hosts.contains(host.toLowerCase(Locale.ROOT))) {
                    System.err.println("server: CONNECT refused for unknown host " + host);
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    InputStream sin = new BufferedInputStream(ssl.getInputStream());
                    String l = readLine(sin);
                    if (l == null || l.isEmpty()) return;
                    // Only one request is read from the tunnel, so a client that reuses the TLS
                    // connection for a second request gets no answer.
                    serve(l.split(" "), readHeaders(sin), sin, ssl.getOutputStream(), host);
                }
                return;
            }
            serve(first, headers, in, out, null);
        } catch (Exception e) {
            System.err.println("server: connection error " + e);
        }
    }

    void serve(String[] first, Map<String, String> headers, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        Request r = new Request();
        r.method = first[0];
        r.headers.putAll(headers);
        String target = first[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target);
            r.host = uri.getHost();
            target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } else {
            r.host = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "localhost").replaceAll(":\\d+$", "");
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) parseForm(target.substring(q + 1), r.params);
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        byte[] body = readBody(in, headers);
        String ct = headers.getOrDefault("content-type", "");
        if (ct.startsWith("multipart/form-data")) {
            parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        Response resp;
        try {
            resp = backend.handle(r);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Response.text(500, "text/plain", e.toString());
        }
        if (resp == null) {
            System.err.println("server: 404 " + r.method + " " + r.host + r.path + " params=" + r.params.keySet());
            resp = Response.text(404, "text/plain", "not found");
        }
        // Any status other than 200 gets the reason phrase "Error", whatever its code. The
        // connection is always closed afterwards, so keep-alive clients must reconnect for each
        // request.
        String head = "HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + resp.type
                + "\r\nContent-Length: " + resp.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!r.method.equals("HEAD")) out.write(resp.body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        String l;
        while ((l = readLine(in)) != null && !l.isEmpty()) {
            int i = l.indexOf(':');
            if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
        }
        return h;
    }

    static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (!readLine(in).isEmpty()) ;
                    return b.toByteArray();
                }
                b.write(readN(in, n));
                readLine(in);
            }
        }
        String len = h.get("content-length");
        return len == null ? new byte[0] : readN(in, Integer.parseInt(len));
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, n - off);
            if (k < 0) throw new EOFException();
            off += k;
        }
        return b;
    }

    static void parseForm(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) {
                r.files.put(name, content);
                r.fileNames.put(name, file);
            } else if (name != null) {
                r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static class Json {
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object e : (Collection<?>) o) {
                    if (!first) b.append(',');
                    first = false;
                    write(e, b);
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
