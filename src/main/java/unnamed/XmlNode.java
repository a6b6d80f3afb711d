/*
 * Holds one element of a parsed XML tree: its tag name, a parent link, and an attribute table,
 * child list and text buffer that are created only when first needed. Children and text are
 * appended as parsing proceeds. Lookups return the first child or all children with an exactly
 * matching tag. toString rebuilds the markup with the element's text before its children. When the
 * app runs in UTF-8 mode, text and attribute reads re-decode through UTF-8; the static level field
 * is one value shared by every node.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Models a simplified XML tree.
 * Only supports tags children, text children and attributes. Namespaces are not processed.
 */
public class XmlNode {
    public XmlNode parent;
    public Hashtable attributes;
    public Vector children;
    public StringBuffer text;
    /**
     * Shared by all instances; only setLevel writes it.
     */
    public static int level;
    private String tagName;
    public XmlNode(String tagName, XmlNode parent, Hashtable attributes) {
        this.parent = parent;
        this.attributes = attributes;
        this.tagName = tagName;
    }

    public XmlNode(XmlNode parent, Hashtable attributes) {
        this("unknown", parent, attributes);
    }

    public XmlNode() {
        this("unknown", null, null);
    }

    public byte[] toBytes() {
        // The markup from toString is encoded with the platform default charset.
        return toString().getBytes();
    }

    public static void setLevel(int level) {
        XmlNode.level = level;
    }

    public String getTagName() {
        return tagName;
    }
    public Vector getChildren() {
        return children;
    }

    public XmlNode getParent() {
        return parent;
    }
    /**
     * Text that arrives in several pieces is concatenated in order, and the buffer is created on
     * the first piece.
     */
    public void appendText(String s) {
        if (text == null) {
            text = new StringBuffer();
        }
        text.append(s);
    }
    public void addChild(XmlNode node) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(node);
    }

    /**
     * A null key or null value is ignored, so it cannot remove or blank an existing entry.
     */
    public void setAttribute(String key, String value) {
        if (key != null) {
            if (value != null) {
                if (attributes == null) {
                    attributes = new Hashtable();
                }
                attributes.put(key, value);
            }
        }
    }

    public String getText() {
        if (text != null) {
            if (!MainApp.isUtf8()) {
                return text.toString();
            }
            try {
                // The stored characters are re-encoded with the platform default and decoded as
                // UTF-8; if UTF-8 is unsupported, the text comes back as stored.
                return new String(text.toString().getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return text.toString();
            }
        }
        return null;
    }

    public String getAttribute(String key) {
        if (attributes != null) {
            if (!attributes.isEmpty()) {
                Object value = attributes.get(key);
                if (value != null) {
                    if (!MainApp.isUtf8()) {
                        return (String) value;
                    }
                    try {
                        // Attribute values get the same UTF-8 re-decoding as getText.
                        return new String(((String) value).getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return (String) value;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the first child whose tag matches exactly, or null when there are no children or
     * none match.
     */
    public XmlNode getChild(String localName) {
        if (children != null) {
            if (children.size() != 0) {
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    XmlNode child = (XmlNode) children.elementAt(i);
                    if (child.getTagName().equals(localName)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty Vector when nothing matches, so callers must check for
     * null.
     */
    public Vector getChildrenByName(String name) {
        Vector result = null;
        if (children != null) {
            if (children.size() != 0) {
                int size = children.size();
                for (int i = 0; i < size; i++) {
                    XmlNode child = (XmlNode) children.elementAt(i);
                    if (child.getTagName().equals(name)) {
                        if (result == null) {
                            result = new Vector();
                        }
                        result.addElement(child);
                    }
                }
                return result;
            }
        }
        return null;
    }
    public String toString() {
        StringBuffer buffer = new StringBuffer("<");
        buffer.append(getTagName());
        if (attributes != null) {
            // Attributes come out in Hashtable enumeration order, not the order they were set.
            Enumeration enumeration = attributes.keys();
            while(enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                String value = (String) attributes.get(key);
                buffer.append(' ');
                buffer.append(key);
                buffer.append("=\"");
                buffer.append(value);
                buffer.append('"');
            }
        }
        buffer.append('>');
        String str = buffer.toString();
        StringBuffer buf = new StringBuffer(str);
        // Text is written before any child: a node a with text hi and a child b prints
        // <a>hi<b></b></a>.
        if (text != null) {
            buf.append((Object) text);
        }
        if (children != null) {
            Enumeration enumeration = children.elements();
            while(enumeration.hasMoreElements()) {
                XmlNode child = (XmlNode) enumeration.nextElement();
                buf.append(child.toString());
            }
        }
        // An end tag is always written, so a node with no content prints as <x></x>.
        StringBuffer endtag = new StringBuffer("</");
        endtag.append(this.getTagName());
        endtag.append('>');
        buf.append(endtag.toString());
        return buf.toString();
    }
}
