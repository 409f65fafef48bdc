/*
 * Stand-in for the messenger's server (stubs/): not part of the app. The HTTP side of the
 * stand-in server, one port: FileTransfer's uploadfile/downloadfile (X-id, X-sender,
 * X-receiver), the HTTP tunnel (Tunnel), the catalog pages in ShopPageParser's format with their
 * thumbnails, and the free catalog content with the Content-Types ContentLoader accepts.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class HttpService {

    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];

        /** A request header by its lower-case name, or null. */
        String header(String name) {
            return headers.get(name);
        }
    }

    static final class Response {
        final int code;
        final String type;
        final byte[] body;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response text(int code, String text) {
            return new Response(code, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final StandInServer server;

    HttpService(StandInServer server) {
        this.server = server;
    }

    void acceptLoop(ServerSocket ss) {
        while (!server.isStopped()) {
            try {
                final Socket s = ss.accept();
                server.track(s, true);
                StandInServer.daemon("standin-http-" + s.getPort(), new Runnable() {
                    public void run() {
                        try {
                            serve(s);
                        } catch (IOException e) {
                            // client went away
                        } catch (RuntimeException e) {
                            server.log("http error: " + e);
                        } finally {
                            server.track(s, false);
                            try {
                                s.close();
                            } catch (IOException e) {
                                // already closed
                            }
                        }
                    }
                });
            } catch (IOException e) {
                if (!server.isStopped()) {
                    server.log("http accept: " + e);
                }
            }
        }
    }

    private void serve(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        Request req = new Request();
        String line = readLine(in);
        if (line == null) {
            return;
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            return;
        }
        req.method = parts[0].toUpperCase();
        String target = parts[1];
        int qm = target.indexOf('?');
        // Query strings are dropped, so routing sees only the path; under HTTP a query can select
        // a resource, but here it never does.
        req.path = qm < 0 ? target : target.substring(0, qm);
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(req.header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        req.body = readBody(in, req);
        Response res = route(req);
        server.log("http " + req.method + " " + req.path + " -> " + res.code
                + (res.body.length > 0 ? " (" + res.body.length + " bytes)" : ""));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.code).append(' ').append(reason(res.code))
                .append("\r\n");
        if (res.type != null) {
            head.append("Content-Type: ").append(res.type).append("\r\n");
        }
        // Every response carries Connection: close and the socket closes after one request, so
        // HTTP/1.1 keep-alive is never offered.
        head.append("Content-Length: ").append(res.body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(res.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static byte[] readBody(InputStream in, Request req) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            for (;;) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && size.length() > 0) {
                        // trailer lines
                    }
                    break;
                }
                copy(in, body, n);
                readLine(in);
            }
        } else if (req.header("content-length") != null) {
            copy(in, body, Integer.parseInt(req.header("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(n, buf.length));
            if (r == -1) {
                throw new IOException("request body cut short");
            }
            to.write(buf, 0, r);
            n -= r;
        }
    }

    private static String reason(int code) {
        switch (code) {
        case 100: return "Continue";
        case 200: return "OK";
        case 204: return "No Content";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 503: return "Service Unavailable";
        default: return "Status";
        }
    }

    // ---------------------------------------------------------------- routes

    private Response route(Request req) throws IOException {
        String p = req.path;
        if (p.endsWith("/httpserver") || p.startsWith("/httptunnel")) {
            return server.tunnel.handle(req);
        }
        if (p.endsWith("/uploadfile")) {
            return upload(req);
        }
        if (p.endsWith("/downloadfile")) {
            return download(req);
        }
        if (p.startsWith("/catalog/")) {
            File f = dataFile("catalog", p.substring("/catalog/".length()));
            if (f == null || !f.getName().endsWith(".xml")) {
                return Response.text(404, "no such page");
            }
            String page = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return new Response(200, "text/xml",
                    page.replace("${base}", server.httpBase()).getBytes(StandardCharsets.UTF_8));
        }
        if (p.startsWith("/thumbs/")) {
            File f = dataFile("thumbs", p.substring("/thumbs/".length()));
            return f == null ? Response.text(404, "no such image")
                    : new Response(200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
        }
        if (p.startsWith("/content/")) {
            return content(p.substring("/content/".length()));
        }
        if (p.equals("/topup")) {
            return Response.text(200, "Stand-in top-up page: billing is not rebuilt, orders stay unpaid.\n");
        }
        if (p.equals("/")) {
            String base = server.httpBase();
            return Response.text(200, "Stand-in messenger server\n"
                    + "tunnel: " + base + "/httptunnel/httpserver\n"
                    + "file transfer: " + base + "/filetransfer\n"
                    + "catalog: " + base + "/catalog/index.xml\n"
                    + "content: " + base + "/content/\n");
        }
        return Response.text(404, "not found");
    }

    /** A file directly inside data/dir, or null (no paths out of the folder). */
    private File dataFile(String dir, String name) {
        if (name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
            return null;
        }
        File f = new File(new File(server.dataDir, dir), name);
        return f.isFile() ? f : null;
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /** Free items are served with their own Content-Type; others are not paid, so never. */
    private Response content(String id) throws IOException {
        String file = server.items.getProperty(id + ".file");
        if (server.items.getProperty(id + ".kind") == null) {
            return Response.text(404, "no such item");
        }
        if (!server.isFree(id) || file == null) {
            return Response.text(403, "not paid");
        }
        byte[] data = Files.readAllBytes(new File(server.dataDir, file.trim()).toPath());
        return new Response(200, server.items.getProperty(id + ".type", "application/octet-stream").trim(), data);
    }

    /**
     * One chunk from FileTransfer: the body is a "<file>" header (description, filename,
     * encoding, content-type, chunk, chunksNumber) ending in "</file>", then the chunk bytes.
     */
    private Response upload(Request req) {
        String id = req.header("x-id");
        byte[] body = req.body;
        byte[] marker = "</file>".getBytes(StandardCharsets.ISO_8859_1);
        int end = indexOf(body, marker);
        if (id == null || end < 0) {
            return Response.text(400, "X-id or file header missing");
        }
        String head = new String(body, 0, end, StandardCharsets.UTF_8);
        byte[] chunk = new byte[body.length - end - marker.length];
        System.arraycopy(body, end + marker.length, chunk, 0, chunk.length);
        StandInServer.FileRecord f = server.fileForUpload(id.trim(), req.header("x-sender"));
        int index;
        int count;
        try {
            index = Integer.parseInt(field(head, "chunk", "0").trim());
            count = Integer.parseInt(field(head, "chunksNumber", "1").trim());
        } catch (NumberFormatException e) {
            return Response.text(400, "bad chunk numbers");
        }
        synchronized (f) {
            f.chunksNumber = count;
            f.chunks.put(Integer.valueOf(index), chunk);
            f.fileName = field(head, "filename", f.fileName);
            f.description = field(head, "description", f.description);
            String type = field(head, "content-type", null);
            if (type != null && type.length() > 0 && !type.equals("null")) {
                f.contentType = type;
            }
        }
        return Response.text(200, "OK");
    }

    private static String field(String head, String tag, String dflt) {
        int a = head.indexOf("<" + tag + ">");
        int b = a < 0 ? -1 : head.indexOf("</" + tag + ">", a);
        return b < 0 ? dflt : head.substring(a + tag.length() + 2, b);
    }

    private static int indexOf(byte[] data, byte[] pat) {
        outer:
        for (int i = 0; i + pat.length <= data.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Response download(Request req) {
        String id = req.header("x-id");
        StandInServer.FileRecord f = id == null ? null : server.file(id.trim());
        if (f == null || !f.complete()) {
            return Response.text(404, "no such file");
        }
        return new Response(200, f.contentType, f.bytes());
    }
}
