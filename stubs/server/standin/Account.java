/*
 * Stand-in for the messenger's server (stubs/): not part of the app. One account of the
 * stand-in server: password, nickname, vCard photo, mailbox count, roster and the stanzas
 * kept for it while it is offline. Changes live in memory only.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Account {
    /** One roster entry: the contact's bare JID, its nickname (may be null) and subscription. */
    static final class RosterItem {
        final String jid;
        String name;
        String subscription;

        RosterItem(String jid, String name, String subscription) {
            this.jid = jid;
            this.name = name;
            this.subscription = subscription;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder("<item jid='").append(Element.esc(jid)).append('\'');
            if (name != null) {
                sb.append(" name='").append(Element.esc(name)).append('\'');
            }
            return sb.append(" subscription='").append(subscription).append("'/>").toString();
        }
    }

    final String jid;
    final String password;
    final String nick;
    byte[] photo;
    String photoType;
    String photoHash;
    int mailbox;
    final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
    /** Messages, subscription requests and file offers that arrived while no session was online. */
    final List<String> offline = new ArrayList<String>();
    /** The last settings XML the client sent. */
    String settingsXml;

    Account(String jid, String password, String nick) {
        this.jid = jid;
        this.password = password;
        this.nick = nick;
    }

    /** True when this account sees the presence of the contact. */
    boolean watches(String contactJid) {
        RosterItem it = roster.get(contactJid);
        return it != null && ("both".equals(it.subscription) || "to".equals(it.subscription));
    }
}
