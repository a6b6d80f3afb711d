// The stand-in server's own small XML element, writer and stream reader (no namespaces, no DTDs).
package chatserver;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element: a name, attributes in insertion order, text and child elements. The writer
 * escapes text and attribute values and always quotes with '"', and never breaks a tag across
 * lines, because the client's reader splits tags at spaces and '>' and only groups '"' quotes.
 */
final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    private StringBuilder text;

    Xml(String name) {
        this.name = name;
    }

    Xml(String name, String xmlns) {
        this(name);
        attr("xmlns", xmlns);
    }

    /** Sets an attribute; a null value leaves it out. */
    Xml attr(String key, String value) {
        if (value != null) {
            attrs.put(key, value);
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    String ns() {
        return attrs.get("xmlns");
    }

    /** Appends a child and returns the child. */
    Xml add(Xml child) {
        children.add(child);
        return child;
    }

    Xml add(String childName) {
        return add(new Xml(childName));
    }

    Xml add(String childName, String xmlns) {
        return add(new Xml(childName, xmlns));
    }

    /** Appends a child with text (nothing when the text is null) and returns this element. */
    Xml addText(String childName, String value) {
        if (value != null) {
            add(childName).text(value);
        }
        return this;
    }

    Xml text(String value) {
        if (value != null) {
            if (text == null) {
                text = new StringBuilder();
            }
            text.append(value);
        }
        return this;
    }

    /** The text of this element, "" when it has none. */
    String text() {
        return text == null ? "" : text.toString();
    }

    /** The first child of that name (case-insensitive, as the client lowercases names), or null. */
    Xml child(String childName) {
        for (Xml c : children) {
            if (c.name.equalsIgnoreCase(childName)) {
                return c;
            }
        }
        return null;
    }

    /** The first child with that xmlns, or null. */
    Xml childNs(String xmlns) {
        for (Xml c : children) {
            if (xmlns.equals(c.ns())) {
                return c;
            }
        }
        return null;
    }

    List<Xml> all(String childName) {
        List<Xml> list = new ArrayList<Xml>();
        for (Xml c : children) {
            if (c.name.equalsIgnoreCase(childName)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The trimmed text of the first child of that name, or null when there is no such child. */
    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text().trim();
    }

    /** A deep copy (stanzas are copied before they are routed to another user). */
    Xml copy() {
        Xml x = new Xml(name);
        x.attrs.putAll(attrs);
        if (text != null) {
            x.text(text.toString());
        }
        for (Xml c : children) {
            x.add(c.copy());
        }
        return x;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        if (text == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text.toString()));
        }
        for (Xml c : children) {
            c.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r = c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '\'' ? "&apos;" : null;
            if (r != null && sb == null) {
                sb = new StringBuilder(s.substring(0, i));
            }
            if (sb != null) {
                if (r != null) {
                    sb.append(r);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }

    /** Parses one complete element from a string (a BOSH body), or null when there is none. */
    static Xml parse(String s) throws IOException {
        return new In(new StringReader(s)).element();
    }

    /**
     * A pull reader over a character stream: the stream header as an open tag, then whole
     * elements one by one. Lenient: a '&' that starts no known entity stays as it is.
     */
    static final class In {
        private final Reader in;
        private int peeked = -2;
        /** Attributes of the last open tag read by header(). */
        Map<String, String> headerAttrs;
        String headerName;

        In(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        /**
         * Reads up to and including the next open tag that is not a declaration or comment and
         * returns its name (its attributes in headerAttrs); null at the end of the stream.
         */
        String header() throws IOException {
            while (true) {
                int c = read();
                if (c == -1) {
                    return null;
                }
                if (c != '<') {
                    continue;
                }
                Tag t = tag();
                if (t == null) {
                    return null;
                }
                if (t.kind == Tag.OPEN || t.kind == Tag.EMPTY) {
                    headerName = t.name;
                    headerAttrs = t.attrs;
                    return t.name;
                }
            }
        }

        /**
         * The next whole element at this level; null at the end of the stream or at the closing
         * tag of the enclosing element (for example </stream:stream>).
         */
        Xml element() throws IOException {
            while (true) {
                int c = read();
                if (c == -1) {
                    return null;
                }
                if (c != '<') {
                    continue; // text between stanzas (keep-alive spaces)
                }
                Tag t = tag();
                if (t == null || t.kind == Tag.CLOSE) {
                    return null;
                }
                if (t.kind == Tag.SKIP) {
                    continue;
                }
                return body(t);
            }
        }

        private Xml body(Tag t) throws IOException {
            Xml x = new Xml(t.name);
            x.attrs.putAll(t.attrs);
            if (t.kind == Tag.EMPTY) {
                return x;
            }
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    throw new IOException("end of stream inside <" + t.name + ">");
                }
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                Tag inner = tag();
                if (inner == null) {
                    throw new IOException("end of stream inside <" + t.name + ">");
                }
                if (inner.kind == Tag.CLOSE) {
                    if (text.length() > 0) {
                        x.text(decode(text.toString()));
                    }
                    return x;
                }
                if (inner.kind == Tag.TEXT) {
                    text.append(inner.name);
                    continue;
                }
                if (inner.kind != Tag.SKIP) {
                    x.add(body(inner));
                }
            }
        }

        /** Reads a tag after its '<'. */
        private Tag tag() throws IOException {
            int c = peek();
            if (c == -1) {
                return null;
            }
            if (c == '?' || c == '!') {
                read();
                StringBuilder sb = new StringBuilder();
                boolean cdata = false;
                while (true) {
                    int d = read();
                    if (d == -1) {
                        return null;
                    }
                    sb.append((char) d);
                    if (sb.length() == 7 && sb.toString().equals("[CDATA[")) {
                        cdata = true;
                    }
                    if (d == '>') {
                        String s = sb.toString();
                        if (cdata && !s.endsWith("]]>")) {
                            continue;
                        }
                        if (s.startsWith("--") && !s.endsWith("-->")) {
                            continue;
                        }
                        if (cdata) {
                            Tag t = new Tag(Tag.TEXT);
                            t.name = escape(s.substring(7, s.length() - 3));
                            return t;
                        }
                        return new Tag(Tag.SKIP);
                    }
                }
            }
            Tag t = new Tag(Tag.OPEN);
            if (c == '/') {
                read();
                t.kind = Tag.CLOSE;
            }
            StringBuilder name = new StringBuilder();
            while (true) {
                c = read();
                if (c == -1) {
                    return null;
                }
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    break;
                }
                name.append((char) c);
            }
            t.name = name.toString();
            while (c != '>') {
                if (c == '/') {
                    if (t.kind != Tag.CLOSE) {
                        t.kind = Tag.EMPTY;
                    }
                    c = read();
                    continue;
                }
                if (Character.isWhitespace(c)) {
                    c = read();
                    continue;
                }
                if (c == -1) {
                    return null;
                }
                StringBuilder key = new StringBuilder();
                while (c != -1 && c != '=' && c != '>' && c != '/' && !Character.isWhitespace(c)) {
                    key.append((char) c);
                    c = read();
                }
                while (c != -1 && Character.isWhitespace(c)) {
                    c = read();
                }
                if (c != '=') {
                    continue; // attribute without value
                }
                c = read();
                while (c != -1 && Character.isWhitespace(c)) {
                    c = read();
                }
                StringBuilder value = new StringBuilder();
                if (c == '"' || c == '\'') {
                    int quote = c;
                    while ((c = read()) != -1 && c != quote) {
                        value.append((char) c);
                    }
                    c = read();
                } else {
                    while (c != -1 && c != '>' && !Character.isWhitespace(c)) {
                        value.append((char) c);
                        c = read();
                    }
                }
                t.attrs.put(key.toString(), decode(value.toString()));
            }
            return t;
        }
    }

    private static final class Tag {
        static final int OPEN = 0, CLOSE = 1, EMPTY = 2, SKIP = 3, TEXT = 4;
        int kind;
        String name;
        final Map<String, String> attrs = new LinkedHashMap<String, String>();

        Tag(int kind) {
            this.kind = kind;
        }
    }

    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi == -1 || semi - i > 10) {
                sb.append(c);
                continue;
            }
            String e = s.substring(i + 1, semi);
            String r = null;
            if (e.equals("lt")) {
                r = "<";
            } else if (e.equals("gt")) {
                r = ">";
            } else if (e.equals("amp")) {
                r = "&";
            } else if (e.equals("quot")) {
                r = "\"";
            } else if (e.equals("apos")) {
                r = "'";
            } else if (e.startsWith("#")) {
                try {
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (RuntimeException ex) {
                    r = null;
                }
            }
            if (r == null) {
                sb.append(c);
            } else {
                sb.append(r);
                i = semi;
            }
        }
        return sb.toString();
    }
}
