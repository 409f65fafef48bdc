/*
 * Stand-in for the messenger's server (stubs/): not part of the app. The real server can't be
 * had, so this small JDK-only program answers what the app sends, on loopback only: XMPP on a
 * socket (XmppClient), and on one HTTP port the file transfer, the HTTP tunnel to its own XMPP
 * port and the content catalog (HttpService, Tunnel). Accounts, rosters, photos, mailbox counts
 * and the catalog come from the data folder (stubs/data); changes are kept in memory only.
 * Billing is not rebuilt: every order is answered unpaid unless a test calls setPaid(true), and
 * no activation key is ever made.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class StandInServer {

    /** One file sent through the sendfile handshake and uploaded in chunks over HTTP. */
    static final class FileRecord {
        final String id;
        final String from;
        final String to;
        final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
        int chunksNumber;
        String contentType = "application/octet-stream";
        String fileName = "";
        String description = "";

        FileRecord(String id, String from, String to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }

        synchronized boolean complete() {
            return chunksNumber > 0 && chunks.size() >= chunksNumber;
        }

        synchronized int size() {
            int n = 0;
            for (byte[] b : chunks.values()) {
                n += b.length;
            }
            return n;
        }

        synchronized byte[] bytes() {
            byte[] all = new byte[size()];
            int off = 0;
            for (byte[] b : chunks.values()) {
                System.arraycopy(b, 0, all, off, b.length);
                off += b.length;
            }
            return all;
        }
    }

    final File dataDir;
    final String domain;
    final Properties items = new Properties();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<XmppClient> clients = new ArrayList<XmppClient>();
    private final Map<String, FileRecord> files = new HashMap<String, FileRecord>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket xmppSocket;
    private ServerSocket httpSocket;
    final Tunnel tunnel;
    private final HttpService http;
    private volatile boolean paid;
    private volatile boolean stopped;
    private int counter;
    static volatile boolean verbose = Boolean.getBoolean("standin.verbose");

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        Properties p = load(new File(dataDir, "accounts.properties"));
        domain = p.getProperty("domain", "127.0.0.1").trim().toLowerCase();
        for (String key : p.stringPropertyNames()) {
            if (!key.endsWith(".password")) {
                continue;
            }
            String local = key.substring(0, key.length() - ".password".length()).toLowerCase();
            Account a = new Account(local + "@" + domain, p.getProperty(key).trim(),
                    p.getProperty(local + ".name", local).trim());
            String photo = p.getProperty(local + ".photo");
            if (photo != null) {
                a.photo = Files.readAllBytes(new File(dataDir, photo.trim()).toPath());
                a.photoType = photo.trim().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                a.photoHash = sha1(a.photo);
            }
            a.mailbox = Integer.parseInt(p.getProperty(local + ".mailbox", "0").trim());
            for (String entry : p.getProperty(local + ".roster", "").split(",")) {
                entry = entry.trim().toLowerCase();
                if (entry.length() == 0) {
                    continue;
                }
                String jid = entry.indexOf('@') < 0 ? entry + "@" + domain : entry;
                String contactLocal = jid.substring(0, jid.indexOf('@'));
                String nick = jid.endsWith("@" + domain) ? p.getProperty(contactLocal + ".name") : null;
                a.roster.put(jid, new Account.RosterItem(jid, nick == null ? null : nick.trim(), "both"));
            }
            accounts.put(a.jid, a);
        }
        items.putAll(load(new File(dataDir, "catalog/items.properties")));
        tunnel = new Tunnel(this);
        http = new HttpService(this);
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
        try {
            p.load(r);
        } finally {
            r.close();
        }
        return p;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1. A port of 0 picks a free one; xmppPort() and httpPort()
     * tell which.
     */
    public static StandInServer start(File dataDir, int xmppPort, int httpPort) throws IOException {
        final StandInServer s = new StandInServer(dataDir);
        s.xmppSocket = bind(xmppPort);
        try {
            s.httpSocket = bind(httpPort);
        } catch (IOException e) {
            s.xmppSocket.close();
            throw e;
        }
        daemon("standin-xmpp-accept", new Runnable() {
            public void run() {
                s.acceptXmpp();
            }
        });
        daemon("standin-http-accept", new Runnable() {
            public void run() {
                s.http.acceptLoop(s.httpSocket);
            }
        });
        s.tunnel.startReaper();
        return s;
    }

    private static ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return ss;
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public int xmppPort() {
        return xmppSocket.getLocalPort();
    }

    public int httpPort() {
        return httpSocket.getLocalPort();
    }

    /** "http://127.0.0.1:port", the root of every HTTP URL the stand-in serves. */
    String httpBase() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** The settings XML the user's client last sent in answer to the 'settings' iq, or null. */
    public String settingsOf(String bareJid) {
        Account a = accounts.get(bareJid);
        return a == null ? null : a.settingsXml;
    }

    /** Billing switch for tests: unpaid (false) unless a test sets it. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    boolean isPaid() {
        return paid;
    }

    boolean isStopped() {
        return stopped;
    }

    /** Closes the listening sockets and every open connection, so the ports can be bound again. */
    public void stop() {
        stopped = true;
        closeQuietly(xmppSocket);
        closeQuietly(httpSocket);
        tunnel.closeAll();
        Socket[] open;
        synchronized (sockets) {
            open = sockets.toArray(new Socket[0]);
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        log("stopped");
    }

    private static void closeQuietly(ServerSocket ss) {
        try {
            if (ss != null) {
                ss.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    void track(Socket s, boolean open) {
        if (open) {
            sockets.add(s);
        } else {
            sockets.remove(s);
        }
    }

    private void acceptXmpp() {
        while (!stopped) {
            try {
                final Socket s = xmppSocket.accept();
                track(s, true);
                s.setTcpNoDelay(true);
                final XmppClient c = new XmppClient(this, s);
                synchronized (this) {
                    clients.add(c);
                }
                daemon("standin-xmpp-" + s.getPort(), new Runnable() {
                    public void run() {
                        try {
                            c.run();
                        } finally {
                            track(s, false);
                        }
                    }
                });
            } catch (IOException e) {
                if (!stopped) {
                    log("xmpp accept: " + e);
                }
            }
        }
    }

    void log(String line) {
        if (verbose) {
            System.out.println("[standin] " + line);
        }
    }

    synchronized String nextId(String prefix) {
        return prefix + (++counter) + Long.toHexString(System.nanoTime() & 0xffffff);
    }

    // ---------------------------------------------------------------- accounts and routing

    /** "Alice@127.0.0.1/x" gives "alice@127.0.0.1"; null stays null. */
    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).trim().toLowerCase();
    }

    synchronized Account account(String jid) {
        return accounts.get(bare(jid));
    }

    /** The account for a user name ("alice" or "alice@domain") and password, or null. */
    synchronized Account authenticate(String user, String password) {
        if (user == null || password == null) {
            return null;
        }
        String u = user.trim().toLowerCase();
        Account a = accounts.get(u.indexOf('@') < 0 ? u + "@" + domain : bare(u));
        return a != null && a.password.equals(password) ? a : null;
    }

    /**
     * Sends the stanza to the online sessions of the JID (to that session only for a full JID of
     * one), or keeps it for the account's next login when keep is set. False for an unknown JID.
     */
    synchronized boolean deliver(String jid, String xml, boolean keep) {
        Account a = accounts.get(bare(jid));
        if (a == null) {
            return false;
        }
        List<XmppClient> targets = new ArrayList<XmppClient>();
        for (XmppClient c : clients) {
            if (c.account == a && c.available && jid.equalsIgnoreCase(c.fullJid)) {
                targets.add(c);
            }
        }
        if (targets.isEmpty()) {
            for (XmppClient c : clients) {
                if (c.account == a && c.available) {
                    targets.add(c);
                }
            }
        }
        for (XmppClient c : targets) {
            c.send(xml);
        }
        if (targets.isEmpty() && keep) {
            a.offline.add(xml);
        }
        return true;
    }

    /** Sends the client's current presence (or unavailable) to the online users who watch it. */
    synchronized void broadcast(XmppClient from) {
        for (XmppClient c : clients) {
            if (c.available && c.account != from.account && c.account.watches(from.account.jid)) {
                c.send(from.available ? from.presenceXml(c.fullJid) : from.unavailableXml(c.fullJid));
            }
        }
    }

    /** Sends a client that just came online the presences of its online contacts. */
    synchronized void sendContactsTo(XmppClient to) {
        for (XmppClient c : clients) {
            if (c.available && c.account != to.account && to.account.watches(c.account.jid)) {
                to.send(c.presenceXml(to.fullJid));
            }
        }
    }

    /** A roster push of one item to every session of the account. */
    synchronized void push(Account a, Account.RosterItem item) {
        for (XmppClient c : clients) {
            if (c.account == a) {
                c.send("<iq type='set' id='" + nextId("push") + "' to='" + Element.esc(c.fullJid)
                        + "'><query xmlns='jabber:iq:roster'>" + item.toXml() + "</query></iq>");
            }
        }
    }

    /** The account accepted the subscription request of target. */
    synchronized void subscribed(Account a, String target) {
        Account t = accounts.get(target);
        Account.RosterItem mine = a.roster.get(target);
        if (mine == null) {
            mine = new Account.RosterItem(target, t == null ? null : t.nick, "from");
            a.roster.put(target, mine);
        } else if ("none".equals(mine.subscription)) {
            mine.subscription = "from";
        } else if ("to".equals(mine.subscription)) {
            mine.subscription = "both";
        }
        push(a, mine);
        if (t != null) {
            Account.RosterItem theirs = t.roster.get(a.jid);
            if (theirs == null) {
                theirs = new Account.RosterItem(a.jid, a.nick, "to");
                t.roster.put(a.jid, theirs);
            } else if ("none".equals(theirs.subscription)) {
                theirs.subscription = "to";
            } else if ("from".equals(theirs.subscription)) {
                theirs.subscription = "both";
            }
            push(t, theirs);
        }
    }

    /** The account refused or cancelled target's subscription. */
    synchronized void unsubscribed(Account a, String target) {
        Account.RosterItem mine = a.roster.get(target);
        if (mine != null) {
            mine.subscription = "both".equals(mine.subscription) ? "to"
                    : "from".equals(mine.subscription) ? "none" : mine.subscription;
            push(a, mine);
        }
        Account t = accounts.get(target);
        Account.RosterItem theirs = t == null ? null : t.roster.get(a.jid);
        if (theirs != null) {
            theirs.subscription = "both".equals(theirs.subscription) ? "from"
                    : "to".equals(theirs.subscription) ? "none" : theirs.subscription;
            push(t, theirs);
        }
    }

    /** A connection ended: its watchers see it go offline, or another session of the account. */
    synchronized void gone(XmppClient c) {
        clients.remove(c);
        if (c.account != null && c.available) {
            c.available = false;
            broadcast(c);
            for (XmppClient other : clients) {
                if (other.account == c.account && other.available) {
                    broadcast(other);
                }
            }
        }
        log("connection closed" + (c.fullJid == null ? "" : ": " + c.fullJid));
    }

    // ---------------------------------------------------------------- files and catalog

    synchronized String newFile(String from, String to) {
        String id = nextId("f");
        files.put(id, new FileRecord(id, from, to));
        return id;
    }

    /** The file with this id, or null. */
    synchronized FileRecord file(String id) {
        return files.get(id);
    }

    /** The file with this id, made on first upload if the sendfile handshake didn't make it. */
    synchronized FileRecord fileForUpload(String id, String sender) {
        FileRecord f = files.get(id);
        if (f == null) {
            f = new FileRecord(id, sender, null);
            files.put(id, f);
        }
        return f;
    }

    /** The client's own rule: only these spellings of the price are free. */
    boolean isFree(String itemId) {
        String price = items.getProperty(itemId + ".price", "").trim().toLowerCase();
        return price.equals("free") || price.equals("$0") || price.equals("$ 0") || price.equals("$0.0")
                || price.equals("0");
    }

    // ---------------------------------------------------------------- command line

    /** Arguments: [dataDir [xmppPort [httpPort]]], by default stubs/data 5222 8080. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        int xmpp = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        verbose = true;
        final StandInServer s = start(dir, xmpp, port);
        String base = s.httpBase();
        System.out.println("Stand-in messenger server (data folder " + dir + ")");
        System.out.println("  XMPP socket host   127.0.0.1:" + s.xmppPort());
        System.out.println("  HTTP tunnel URL    " + base + "/httptunnel/httpserver");
        System.out.println("  file transfer URL  " + base + "/filetransfer");
        System.out.println("  catalog start URL  " + base + "/catalog/index.xml");
        System.out.println("  content base URL   " + base + "/content/");
        synchronized (s) {
            for (Account a : s.accounts.values()) {
                System.out.println("  account            " + a.jid + " / " + a.password);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.stop();
            }
        });
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }
}
