/*
 * Reads and builds presence stanzas in two wire forms chosen by level: at level 1 it uses short
 * tag and attribute names (p, s, f, t, e, v), and otherwise the full names. Getters read
 * attributes or child text, and setters append new child nodes or set attributes in the active
 * form. Presence types and show values are passed as int codes. Types are 1 error, 2 available,
 * and 3 to 8 unavailable through unsubscribed; show values 1 to 4 stand for chat, away, xa and
 * dnd.
 */
package unnamed;

import java.util.Hashtable;

public class PresenceStanza extends XmlNode {
	/**
	 * Returns the text of the first child with the tag, or "" when none matches or there are no
	 * children; a match whose text is null yields null.
	 */
	private String getChildText(String tag) {
		String text = "";
		if (this.children != null)
			for (int i = 0; i < this.children.size(); ++i) {
				XmlNode c = (XmlNode) this.children.elementAt(i);
				if (c.getTagName().equals(tag)) {
					text = c.getText();
					break;
				}
			}
		return text;
	}

	/**
	 * Null means the child is absent, and "" that it is present but empty; getNick works the same
	 * way.
	 */
	public String getStatus() {
		XmlNode c = getChild("status");
		String status = null;
		if (c != null) {
			status = c.getText();
			if (status == null)
				status = "";
		}
		return status;
	}

	public String getNick() {
		XmlNode c = getChild("nick");
		String nick = null;
		if (c != null) {
			nick = c.getText();
			if (nick == null)
				nick = "";
		}
		return nick;
	}

	/**
	 * Reads the ext attribute, or e at level 1, of the c child; it returns null when there is no c
	 * child.
	 */
	public String getCapsExt() {
		XmlNode c = getChild("c");
		String ext = null;
		if (c != null) {
			if (level != 1)
				ext = c.getAttribute("ext");
			else
				ext = c.getAttribute("e");
		}
		return ext;
	}

	/**
	 * The avatar hash of the vcard-temp:x:update photo child; null without one, "" for an empty
	 * photo.
	 */
	public String getAvatar() {
		XmlNode x = IqParser.getExtension(this, "vcard-temp:x:update");
		if (x == null)
			return null;
		return IqParser.getChildText(x, "photo");
	}

	public String getTagName() {
		if (level != 1)
			return "presence";

		return "p";

	}

	public String getShow() {
		String show = null;
		if (level == 1) {
			show = getChildText("s");
		} else
			show = getChildText("show");
		return show;
	}

	public String getFrom() {
		String from = null;
		if (level == 1)
			from = getAttribute("f");
		else {
			from = getAttribute("from");
		}
		return from;
	}

	/**
	 * The to attribute, and the setters for to, nick and status, use full names at every level.
	 */
	public String getTo() {
		return getAttribute("to");
	}

    public PresenceStanza(XmlNode parent, Hashtable attributes) {
		super(parent, attributes);
	}

	public PresenceStanza() {
		this(null, null);
	}

	public void setTo(String to) {
		setAttribute("to", to);
	}

	/**
	 * Each call appends another child rather than replacing an existing one; setStatus does the
	 * same.
	 */
	public void setNick(String nick) {
		XmlNode node = new XmlNode("nick", null, null);
		node.setAttribute("xmlns", "http://jabber.org/protocol/nick");
		node.appendText(nick);
		addChild(node);
	}

	public void setStatus(String status) {
		XmlNode node = new XmlNode("status", null, null);
		node.appendText(status);
		addChild(node);
	}

	/**
	 * Level 1 names the priority child p, which is the tag getPriority reads at that level.
	 */
	public void setPriority(String priority) {
		String name = null;
		if (level == 1) {
			name = "p";
		} else
			name = "priority";

		XmlNode node = new XmlNode(name, null, null);
		node.appendText(priority);
		addChild(node);
	}

	/**
	 * The full form also carries the caps namespace and a fixed node value; level 1 sets only v
	 * and e.
	 */
	public void setCaps(String version, String extensions) {
		XmlNode node = new XmlNode("c", null, null);
		if (level != 1) {
			node.setAttribute("xmlns", "http://jabber.org/protocol/caps");
			node.setAttribute("node", "chatapp:caps");
			node.setAttribute("ver", version);
			node.setAttribute("ext", extensions);
		} else {
			node.setAttribute("v", version);
			node.setAttribute("e", extensions);
		}
		addChild(node);
	}

	/**
	 * A missing or empty priority gives 0; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public int getPriority() {
		String priority;
		if (level != 1)
			priority = getChildText("priority");
		else
			priority = getChildText("p");

		int val = 0;
		if ((priority != null) && (priority.length() > 0))
			val = Integer.valueOf(priority);
		return val;
	}

	/**
	 * Absent, unknown and available types all read as 2, so 2 is the default. For example, t="us"
	 * gives 6 at level 1, and type="unsubscribe" gives 6 otherwise.
	 */
	public int getType() {
		if (level == 1) {
			String type = getAttribute("t");
			if (type == null)
				return 2;
			if (type.equals("a"))
				return 2;
			if (type.equals("u"))
				return 3;
			if (type.equals("p"))
				return 4;
			if (type.equals("s"))
				return 5;
			if (type.equals("us"))
				return 6;
			if (type.equals("sd"))
				return 7;
			if (type.equals("usd"))
				return 8;
			if (type.equals("e"))
				return 1;
			return 2;
		}

		String type = getAttribute("type");
		if (type == null)
			return 2;
		if (type.equals("available"))
			return 2;
		if (type.equals("unavailable"))
			return 3;
		if (type.equals("probe"))
			return 4;
		if (type.equals("subscribe"))
			return 5;
		if (type.equals("unsubscribe"))
			return 6;
		if (type.equals("subscribed"))
			return 7;
		if (type.equals("unsubscribed"))
			return 8;
		if (type.equals("error"))
			return 1;
		return 2;
	}

	/**
	 * Codes outside 3 to 8, including 1 and 2, set no attribute; for 2, the absent attribute then
	 * reads back as available.
	 */
	public void setType(int type) {
		String value = null;
		if (level != 1) {
			switch (type) {
			case 3:
				value = "unavailable";
				break;
			case 4:
				value = "probe";
				break;
			case 5:
				value = "subscribe";
				break;
			case 6:
				value = "unsubscribe";
				break;
			case 7:
				value = "subscribed";
				break;
			case 8:
				value = "unsubscribed";
			}

			if (value != null) {
				setAttribute("type", value);
			}
		} else {
			switch (type) {
			case 3:
				value = "u";
				break;
			case 4:
				value = "p";
				break;
			case 5:
				value = "s";
				break;
			case 6:
				value = "us";
				break;
			case 7:
				value = "sd";
				break;
			case 8:
				value = "usd";
			}

			if (value != null)
				setAttribute("t", value);
		}
	}

	/**
	 * Codes outside 1 to 4 add no child.
	 */
	public void setShow(int show) {
		String showstr = null;
		String name = null;
		if (level == 1) {
			name = "s";
			switch (show) {
			case 1:
				showstr = "c";
				break;
			case 2:
				showstr = "a";
				break;
			case 3:
				showstr = "x";
				break;
			case 4:
				showstr = "d";
			}

		} else {
			name = "show";
			switch (show) {
			case 1:
				showstr = "chat";
				break;
			case 2:
				showstr = "away";
				break;
			case 3:
				showstr = "xa";
				break;
			case 4:
				showstr = "dnd";
			}

		}

		if (showstr != null) {
			XmlNode node = new XmlNode(name, null, null);
			node.appendText(showstr);
			addChild(node);
		}
	}
}
