/*
 * Stand-in for the messenger's server (stubs/): not part of the app. Reads an XMPP stream as
 * start tags, end tags and text, one at a time, so stanzas are handled as soon as they close.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XmlReader {
    static final int EOF = 0;
    static final int START = 1;
    static final int END = 2;
    static final int TEXT = 3;

    private static final Pattern ATTR = Pattern.compile("([^\\s=/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Reader in;
    private int pushed = -1;

    /** Name of the last start or end tag. */
    String name;
    /** Attributes of the last start tag. */
    Map<String, String> attrs;
    /** True when the last start tag closed itself. */
    boolean empty;
    /** The last text, entities decoded. */
    String text;

    XmlReader(Reader in) {
        this.in = in;
    }

    private int read() throws IOException {
        if (pushed != -1) {
            int c = pushed;
            pushed = -1;
            return c;
        }
        return in.read();
    }

    int next() throws IOException {
        for (;;) {
            int c = read();
            if (c == -1) {
                return EOF;
            }
            if (c != '<') {
                StringBuilder sb = new StringBuilder();
                while (c != -1 && c != '<') {
                    sb.append((char) c);
                    c = read();
                }
                if (c == '<') {
                    pushed = c;
                }
                text = decode(sb.toString());
                return TEXT;
            }
            StringBuilder sb = new StringBuilder();
            int quote = 0;
            for (;;) {
                c = read();
                if (c == -1) {
                    return EOF;
                }
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    break;
                }
                sb.append((char) c);
            }
            String raw = sb.toString();
            if (raw.startsWith("!--")) {
                // a comment may hold '>': read on to its end
                while (!sb.toString().endsWith("--")) {
                    c = read();
                    if (c == -1) {
                        return EOF;
                    }
                    sb.append('>');
                    while (c != -1 && c != '>') {
                        sb.append((char) c);
                        c = read();
                    }
                }
                continue;
            }
            if (raw.startsWith("?") || raw.startsWith("!")) {
                continue;
            }
            if (raw.startsWith("/")) {
                name = raw.substring(1).trim();
                return END;
            }
            empty = raw.endsWith("/");
            if (empty) {
                raw = raw.substring(0, raw.length() - 1);
            }
            int sp = 0;
            while (sp < raw.length() && !Character.isWhitespace(raw.charAt(sp))) {
                sp++;
            }
            name = raw.substring(0, sp);
            attrs = new LinkedHashMap<String, String>();
            Matcher m = ATTR.matcher(raw.substring(sp));
            while (m.find()) {
                String v = m.group(2) != null ? m.group(2) : m.group(3);
                attrs.put(m.group(1), decode(v));
            }
            return START;
        }
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.startsWith("#")) {
                try {
                    boolean hex = ent.startsWith("#x") || ent.startsWith("#X");
                    sb.appendCodePoint(Integer.parseInt(ent.substring(hex ? 2 : 1), hex ? 16 : 10));
                } catch (IllegalArgumentException e) {
                    sb.append('&').append(ent).append(';');
                }
            } else {
                sb.append('&').append(ent).append(';');
            }
            i = semi + 1;
        }
        return sb.toString();
    }
}
