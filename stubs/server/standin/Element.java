/*
 * Stand-in for the messenger's server (stubs/): not part of the app. One XML element of a
 * stanza the stand-in server has read, with its attributes, child elements and text.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Element {
    final String name;
    final Map<String, String> attrs;
    final List<Element> children = new ArrayList<Element>();
    final StringBuilder text = new StringBuilder();

    Element(String name, Map<String, String> attrs) {
        this.name = name;
        this.attrs = attrs == null ? new LinkedHashMap<String, String>() : attrs;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    /** The first child with this name, in any letter case (vCard, PHOTO). */
    Element child(String childName) {
        for (Element e : children) {
            if (e.name.equalsIgnoreCase(childName)) {
                return e;
            }
        }
        return null;
    }

    /** Text of the first child with this name, or null without one. */
    String childText(String childName) {
        Element e = child(childName);
        return e == null ? null : e.text.toString();
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.length() == 0) {
            return sb.append("/>").toString();
        }
        sb.append('>').append(esc(text.toString()));
        for (Element e : children) {
            sb.append(e.toXml());
        }
        return sb.append("</").append(name).append('>').toString();
    }

    /** Escapes the five XML special characters, the only entities the client's parser knows. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
