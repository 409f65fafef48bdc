/*
 * Stand-in for the messenger's server (stubs/): not part of the app. The HTTP tunnel as the
 * app's HttpTunnelConnection speaks it: a POST with X-host/X-port/X-user/X-passwd/X-dumb and
 * X-id opens a session (its one-byte body "s" is only a marker), later POSTs carry the client's
 * bytes, and GETs with X-id and X-timeout long-poll for the server's bytes (200 with bytes, 204
 * when none came in time, 503 once the session is over). Each session is relayed to the
 * stand-in's own XMPP port on loopback, whatever X-host and X-port say.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Tunnel {
    /** A session unused this long (no request open) is closed, so its user goes offline. */
    private static final long IDLE_MS = 120 * 1000;
    private static final long MAX_POLL_MS = 60 * 1000;

    private static final class Session {
        final String id;
        final Socket socket;
        final OutputStream out;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        boolean closed;
        long lastUse = System.currentTimeMillis();
        int requests;

        Session(String id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    private final StandInServer server;
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    Tunnel(StandInServer server) {
        this.server = server;
    }

    /** Handles one tunnel request; returns the HTTP answer. */
    HttpService.Response handle(HttpService.Request req) throws IOException {
        String id = req.header("x-id");
        if (id == null) {
            return HttpService.Response.text(400, "X-id header missing");
        }
        Session s;
        synchronized (this) {
            s = sessions.get(id);
        }
        boolean open = req.header("x-host") != null;
        if (s == null && open && "POST".equals(req.method)) {
            s = open(id);
        }
        if (s == null) {
            return HttpService.Response.text(503, "no tunnel session " + id);
        }
        use(s, 1);
        try {
            if ("POST".equals(req.method)) {
                byte[] body = req.body;
                if (!(open && body.length == 1 && body[0] == 's') && body.length > 0) {
                    synchronized (s.out) {
                        s.out.write(body);
                        s.out.flush();
                    }
                }
                return HttpService.Response.text(200, "");
            }
            long timeout = 10 * 1000;
            try {
                timeout = Long.parseLong(req.header("x-timeout").trim());
            } catch (RuntimeException e) {
                // default
            }
            byte[] data = take(s, Math.max(0, Math.min(timeout, MAX_POLL_MS)));
            if (data != null) {
                return new HttpService.Response(200, "application/octet-stream", data);
            }
            synchronized (s) {
                if (s.closed) {
                    forget(s);
                    return HttpService.Response.text(503, "tunnel session closed");
                }
            }
            return new HttpService.Response(204, null, new byte[0]);
        } finally {
            use(s, -1);
        }
    }

    private Session open(final String id) throws IOException {
        Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), server.xmppPort());
        sock.setTcpNoDelay(true);
        final Session s = new Session(id, sock);
        synchronized (this) {
            Session old = sessions.get(id);
            if (old != null) {
                sock.close();
                return old;
            }
            sessions.put(id, s);
        }
        server.log("tunnel session opened: " + id);
        StandInServer.daemon("standin-tunnel-" + id, new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = s.socket.getInputStream();
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        synchronized (s) {
                            s.pending.write(buf, 0, n);
                            s.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // relay ended
                } finally {
                    close(s);
                }
            }
        });
        return s;
    }

    /** Waits up to timeout ms for server bytes; null when none came. */
    private byte[] take(Session s, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (s) {
            while (s.pending.size() == 0 && !s.closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || server.isStopped()) {
                    break;
                }
                try {
                    s.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (s.pending.size() == 0) {
                return null;
            }
            byte[] data = s.pending.toByteArray();
            s.pending.reset();
            return data;
        }
    }

    private void use(Session s, int delta) {
        synchronized (s) {
            s.requests += delta;
            s.lastUse = System.currentTimeMillis();
        }
    }

    private void close(Session s) {
        synchronized (s) {
            if (s.closed) {
                return;
            }
            s.closed = true;
            s.notifyAll();
        }
        try {
            s.socket.close();
        } catch (IOException e) {
            // already closed
        }
        server.log("tunnel session closed: " + s.id);
    }

    private synchronized void forget(Session s) {
        if (sessions.get(s.id) == s) {
            sessions.remove(s.id);
        }
    }

    void closeAll() {
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions.values());
            sessions.clear();
        }
        for (Session s : all) {
            close(s);
        }
    }

    /** Closes sessions nobody has used for a while; drops closed ones nobody polls. */
    void startReaper() {
        StandInServer.daemon("standin-tunnel-reaper", new Runnable() {
            public void run() {
                while (!server.isStopped()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    List<Session> all;
                    synchronized (Tunnel.this) {
                        all = new ArrayList<Session>(sessions.values());
                    }
                    long now = System.currentTimeMillis();
                    for (Session s : all) {
                        boolean idle;
                        synchronized (s) {
                            idle = s.requests == 0 && now - s.lastUse > IDLE_MS;
                        }
                        if (idle) {
                            close(s);
                            forget(s);
                        }
                    }
                }
            }
        });
    }
}
