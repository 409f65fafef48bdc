/*
 * Stand-in for the messenger's server (stubs/): not part of the app. One XMPP connection, as
 * the app's XmppSession speaks it: pre-1.0 stream header, jabber:iq:auth login, roster, presence,
 * chat messages, vCard, google:mail:notify, the sendfile/sentfile/receivefile handshake, the
 * 'settings' and 'lookup' iqs and the order/activation iqs (answered unpaid).
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

final class XmppClient implements Runnable {
    private final StandInServer server;
    private final Socket socket;
    private final OutputStream out;
    private boolean closed;

    /** Set by a successful login. */
    Account account;
    String fullJid;
    /** True from the first available presence until unavailable or the end of the connection. */
    boolean available;
    private String show;
    private String status;
    private String priority;
    private boolean extrasSent;

    XmppClient(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public void run() {
        try {
            XmlReader r = new XmlReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Deque<Element> stack = new ArrayDeque<Element>();
            boolean open = false;
            for (;;) {
                int ev = r.next();
                if (ev == XmlReader.EOF) {
                    break;
                } else if (ev == XmlReader.START) {
                    if (!open && stack.isEmpty() && r.name.equals("stream:stream")) {
                        open = true;
                        send("<stream:stream from='" + server.domain + "' id='" + server.nextId("s")
                                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
                        continue;
                    }
                    Element e = new Element(r.name, r.attrs);
                    if (!stack.isEmpty()) {
                        stack.peek().children.add(e);
                    }
                    stack.push(e);
                    if (r.empty) {
                        stack.pop();
                        if (stack.isEmpty()) {
                            stanza(e);
                        }
                    }
                } else if (ev == XmlReader.END) {
                    if (r.name.equals("stream:stream")) {
                        send("</stream:stream>");
                        break;
                    }
                    if (!stack.isEmpty()) {
                        Element e = stack.pop();
                        if (stack.isEmpty()) {
                            stanza(e);
                        }
                    }
                } else if (!stack.isEmpty()) {
                    stack.peek().text.append(r.text);
                }
            }
        } catch (IOException e) {
            // connection dropped
        } catch (RuntimeException e) {
            server.log("xmpp error: " + e);
        } finally {
            close();
            server.gone(this);
        }
    }

    void send(String xml) {
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        synchronized (this) {
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void stanza(Element e) {
        server.log((fullJid == null ? "(login)" : fullJid) + " sent " + summary(e));
        synchronized (server) {
            if (e.name.equals("iq")) {
                iq(e);
            } else if (account == null) {
                return;
            } else if (e.name.equals("presence")) {
                presence(e);
            } else if (e.name.equals("message")) {
                message(e);
            }
        }
    }

    private static String summary(Element e) {
        StringBuilder sb = new StringBuilder(e.name);
        for (String a : new String[] {"type", "id", "to"}) {
            if (e.attr(a) != null) {
                sb.append(' ').append(a).append('=').append(e.attr(a));
            }
        }
        if (!e.children.isEmpty()) {
            sb.append(" <").append(e.children.get(0).name).append('>');
        }
        return sb.toString();
    }

    private static String q(String s) {
        return Element.esc(s);
    }

    // ---------------------------------------------------------------- iq

    private void iq(Element iq) {
        String type = iq.attr("type");
        String id = iq.attr("id");
        Element query = iq.child("query");
        String ns = query == null ? null : query.attr("xmlns");
        if ("jabber:iq:auth".equals(ns)) {
            auth(iq, query);
        } else if (account == null) {
            if ("get".equals(type) || "set".equals(type)) {
                send("<iq type='error' id='" + q(id) + "'><error code='401' type='auth'>"
                        + "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        } else if ("jabber:iq:roster".equals(ns)) {
            roster(iq, query);
        } else if (iq.child("vCard") != null && "get".equals(type)) {
            vcard(iq);
        } else if ("google:mail:notify".equals(ns)) {
            send("<iq type='result' id='" + q(id) + "' to='" + q(fullJid) + "'><mailbox xmlns='google:mail:notify'"
                    + " result-time='" + System.currentTimeMillis() + "' total-matched='" + account.mailbox
                    + "' total-estimate='0'/></iq>");
        } else if (iq.child("wannasendfile") != null) {
            String fid = server.newFile(fullJid, StandInServer.bare(iq.attr("to")));
            // nothing between </id> and </iq>: the client appends any text there to the id
            send("<iq type='result' id='" + q(id) + "' to='" + q(fullJid) + "'><id>" + fid + "</id></iq>");
        } else if ("sentfile".equals(id)) {
            sentFile(iq);
        } else if ("settings".equals(id)) {
            // no reply: an iq with id 'settings' would make the client send its settings again
            if ("set".equals(type)) {
                Element s = iq.child("settings");
                account.settingsXml = s == null ? "" : s.toXml();
                server.log("settings of " + account.jid + ": " + account.settingsXml);
            }
        } else if ("lookup".equals(id)) {
            // the client's answer to our lookup
        } else if ("order".equals(id)) {
            order(iq);
        } else if ("activation".equals(id)) {
            send("<iq type='error' id='activation' to='" + q(fullJid) + "'><error>"
                    + (server.isPaid() ? "No activation key: the stand-in server makes none."
                            : "The order is not paid.")
                    + "</error></iq>");
        } else if ("get".equals(type) || "set".equals(type)) {
            // no error child: no job of the client asks for these, so it has no error text to show
            send("<iq type='error' id='" + q(id) + "' to='" + q(fullJid) + "'/>");
        }
    }

    private void auth(Element iq, Element query) {
        String id = iq.attr("id");
        if ("get".equals(iq.attr("type"))) {
            send("<iq type='result' id='" + q(id) + "'><query xmlns='jabber:iq:auth'>"
                    + "<username/><password/><resource/></query></iq>");
            return;
        }
        String user = query.childText("username");
        Account a = server.authenticate(user, query.childText("password"));
        if (a == null) {
            server.log("login refused for " + user);
            send("<iq type='error' id='" + q(id) + "'><error code='401' type='auth'>"
                    + "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            return;
        }
        String res = query.childText("resource");
        if (res == null || res.trim().length() == 0) {
            res = server.nextId("r");
        }
        account = a;
        fullJid = a.jid + "/" + res.trim();
        server.log("logged in: " + fullJid);
        send("<iq type='result' id='" + q(id) + "'/>");
    }

    private void roster(Element iq, Element query) {
        String type = iq.attr("type");
        String id = iq.attr("id");
        if ("get".equals(type)) {
            StringBuilder sb = new StringBuilder("<iq type='result' id='").append(q(id)).append("' to='")
                    .append(q(fullJid)).append("'><query xmlns='jabber:iq:roster'>");
            for (Account.RosterItem it : account.roster.values()) {
                sb.append(it.toXml());
            }
            send(sb.append("</query></iq>").toString());
            if (!extrasSent) {
                // once per session, after the first roster
                extrasSent = true;
                send("<iq type='get' id='settings' from='" + server.domain + "' to='" + q(fullJid) + "'/>");
                send("<iq type='get' id='lookup' from='" + server.domain + "' to='" + q(fullJid) + "'/>");
            }
        } else if ("set".equals(type)) {
            for (Element item : query.children) {
                String jid = StandInServer.bare(item.attr("jid"));
                if (!item.name.equals("item") || jid == null) {
                    continue;
                }
                if ("remove".equals(item.attr("subscription"))) {
                    Account.RosterItem old = account.roster.remove(jid);
                    server.push(account, new Account.RosterItem(jid, old == null ? null : old.name, "remove"));
                } else {
                    Account.RosterItem it = account.roster.get(jid);
                    if (it == null) {
                        it = new Account.RosterItem(jid, item.attr("name"), "none");
                        account.roster.put(jid, it);
                    } else if (item.attr("name") != null) {
                        it.name = item.attr("name");
                    }
                    server.push(account, it);
                }
            }
            if (id != null) {
                send("<iq type='result' id='" + q(id) + "' to='" + q(fullJid) + "'/>");
            }
        }
    }

    private void vcard(Element iq) {
        String to = StandInServer.bare(iq.attr("to"));
        String from = to == null ? account.jid : to;
        Account t = server.account(from);
        StringBuilder sb = new StringBuilder("<iq type='result' id='").append(q(iq.attr("id")))
                .append("' from='").append(q(from)).append("' to='").append(q(fullJid))
                .append("'><vCard xmlns='vcard-temp'>");
        if (t != null) {
            sb.append("<FN>").append(q(t.nick)).append("</FN>");
            if (t.photo != null) {
                sb.append("<PHOTO><TYPE>").append(t.photoType).append("</TYPE><BINVAL>")
                        .append(Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(t.photo))
                        .append("</BINVAL></PHOTO>");
            }
        }
        send(sb.append("</vCard></iq>").toString());
    }

    private void sentFile(Element iq) {
        String fid = iq.childText("id");
        StandInServer.FileRecord f = fid == null ? null : server.file(fid.trim());
        if (f == null || !f.complete()) {
            send("<iq type='error' id='sentfile' to='" + q(fullJid) + "'><error type='cancel'>"
                    + "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            return;
        }
        String target = iq.attr("to") != null ? iq.attr("to") : f.to;
        if (iq.attr("contenttype") != null) {
            f.contentType = iq.attr("contenttype");
        }
        String text = iq.childText("data") != null ? iq.childText("data") : f.description;
        String offer = "<iq type='set' id='receivefile' from='" + q(fullJid) + "' to='" + q(target) + "'>"
                + "<file id='" + q(f.id) + "' size='" + f.size() + "' name='" + q(f.fileName)
                + "' contenttype='" + q(f.contentType) + "'/>"
                + "<description>" + q(text) + "</description></iq>";
        if (server.deliver(target, offer, true)) {
            send("<iq type='result' id='sentfile' to='" + q(fullJid) + "'/>");
        } else {
            send("<iq type='error' id='sentfile' to='" + q(fullJid) + "'><error type='cancel'>"
                    + "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
    }

    /**
     * Orders of items that are not free are answered unpaid, with the top-up url and message;
     * after setPaid(true) a checkout (confirm) is offered instead.
     */
    private void order(Element iq) {
        Element res = iq.child("resource");
        String head = "<iq type='result' id='order' to='" + q(fullJid) + "'>";
        if (res != null) {
            String itemId = res.attr("id");
            if (itemId == null || server.items.getProperty(itemId + ".kind") == null) {
                send("<iq type='error' id='order' to='" + q(fullJid) + "'><error>Unknown item.</error></iq>");
            } else if (server.isFree(itemId)) {
                send(head + "<status id='" + q(itemId) + "' type='success'/></iq>");
            } else if (!server.isPaid()) {
                // unpaid: the top-up address and text the client's top-up prompt shows
                send(head + "<url>" + q(server.httpBase() + "/topup?item=" + itemId) + "</url><message>The order is not paid."
                        + " Top up your balance to buy " + q(server.items.getProperty(itemId + ".name", itemId))
                        + " (" + q(server.items.getProperty(itemId + ".price")) + ").</message></iq>");
            } else {
                send(head + "<confirm resourceid='" + q(itemId) + "' orderid='" + server.nextId("order")
                        + "' name='" + q(server.items.getProperty(itemId + ".name", itemId))
                        + "' type='" + q(server.items.getProperty(itemId + ".kind"))
                        + "' price='" + q(server.items.getProperty(itemId + ".price")) + "'/></iq>");
            }
        } else if (iq.child("order") != null) {
            if (server.isPaid()) {
                send(head + "</iq>");
            } else {
                send("<iq type='error' id='order' to='" + q(fullJid) + "'><error>The order is not paid.</error></iq>");
            }
        }
    }

    // ---------------------------------------------------------------- presence and messages

    String presenceXml(String to) {
        StringBuilder sb = new StringBuilder("<presence from='").append(q(fullJid)).append("' to='")
                .append(q(to)).append("'>");
        if (show != null && show.trim().length() > 0) {
            sb.append("<show>").append(q(show.trim())).append("</show>");
        }
        if (status != null && status.length() > 0) {
            sb.append("<status>").append(q(status)).append("</status>");
        }
        sb.append("<priority>").append(priority == null ? "0" : q(priority.trim())).append("</priority>");
        if (account.photoHash != null) {
            sb.append("<x xmlns='vcard-temp:x:update'><photo>").append(account.photoHash).append("</photo></x>");
        }
        return sb.append("</presence>").toString();
    }

    String unavailableXml(String to) {
        return "<presence from='" + q(fullJid) + "' to='" + q(to) + "' type='unavailable'/>";
    }

    private void presence(Element p) {
        String type = p.attr("type");
        String to = p.attr("to");
        if (to == null) {
            if (type == null) {
                show = p.childText("show");
                status = p.childText("status");
                priority = p.childText("priority");
                boolean first = !available;
                available = true;
                server.broadcast(this);
                if (first) {
                    server.sendContactsTo(this);
                    for (String xml : account.offline) {
                        send(xml);
                    }
                    account.offline.clear();
                }
            } else if ("unavailable".equals(type) && available) {
                available = false;
                server.broadcast(this);
            }
            return;
        }
        String target = StandInServer.bare(to);
        if ("subscribe".equals(type)) {
            server.deliver(target, "<presence from='" + q(account.jid) + "' to='" + q(target) + "' type='subscribe'/>", true);
        } else if ("subscribed".equals(type)) {
            server.subscribed(account, target);
            server.deliver(target, "<presence from='" + q(account.jid) + "' to='" + q(target) + "' type='subscribed'/>", true);
            if (available) {
                server.deliver(target, presenceXml(target), false);
            }
        } else if ("unsubscribed".equals(type)) {
            server.unsubscribed(account, target);
            server.deliver(target, "<presence from='" + q(account.jid) + "' to='" + q(target) + "' type='unsubscribed'/>", true);
            server.deliver(target, unavailableXml(target), false);
        } else if (type == null) {
            server.deliver(to, presenceXml(to), false);
        } else if ("unavailable".equals(type)) {
            server.deliver(to, unavailableXml(to), false);
        }
    }

    private void message(Element m) {
        String to = m.attr("to");
        String body = m.childText("body");
        if (to == null || body == null || "error".equals(m.attr("type"))) {
            return;
        }
        String type = m.attr("type") == null ? "chat" : m.attr("type");
        String xml = "<message type='" + q(type) + "' from='" + q(fullJid) + "' to='" + q(to) + "'><body>"
                + q(body) + "</body></message>";
        if (!server.deliver(to, xml, true)) {
            send("<message type='error' from='" + q(to) + "' to='" + q(fullJid) + "'><error code='404' type='cancel'>"
                    + "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
        }
    }
}
