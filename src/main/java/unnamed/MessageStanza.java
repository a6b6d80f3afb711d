package unnamed;

import java.util.Hashtable;

/**
 * A message stanza, read from the stream or built for sending. At level 1 the tag is "m" and
 * "from" is "f", as in PresenceStanza.
 */
public class MessageStanza extends XmlNode {
    public MessageStanza(XmlNode parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public MessageStanza() {
        this(null, null);
    }

    public String getTagName() {
        if (level != 1)
            return "message";
        return "m";
    }

    public String getFrom() {
        if (level == 1)
            return getAttribute("f");
        return getAttribute("from");
    }
}
