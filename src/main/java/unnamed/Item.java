package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import com.nimbuzz.Nimbuzz;

/**
 * ConversationView's chat line and its colour model.
 *
 * As a line, an Item holds the text as stored (header and typed lines start with a tab, see
 * ConversationView) and, for a message with emoticons, the parts to draw: String parts are
 * text, Integer parts are emoticon numbers. Kind 1 is plain text, kind 2 has parts. parse turns
 * a message into an Item and wrap breaks a kind 2 Item into lines that fit a width.
 *
 * The emoticon codes are the texts 15501..15511 (":)", ":(", ...; resource emoticon.txt) and
 * their images are "/emoticon-1.png" to "/emoticon-11.png". A code whose image is missing
 * stays plain text, so without any images every message is kind 1.
 *
 * As a colour model (built with no arguments) it gives each sender in each conversation a pair
 * of band colours, light and dark, picked in turn from a small palette.
 */
public class Item {
    public static final int KIND_TEXT = 1;
    public static final int KIND_RICH = 2;

    private static final int FIRST_EMOTICON_ID = 15501;
    private static final int EMOTICON_COUNT = 11;

    /**
     * Light and dark band colours. The first pair is the default blue of ConversationView; the
     * orange of the user's own lines is not used.
     */
    private static final int[] PALETTE = {
        0x6699CC, 0x336699,
        0x66CC99, 0x339966,
        0xCC6699, 0x993366,
        0x9999CC, 0x666699,
        0xCCCC66, 0x999933,
        0x66CCCC, 0x339999,
        0xCC9966, 0x996633,
        0x99CC66, 0x669933
    };

    private static boolean emoticonsLoaded;
    private static String[] codes;
    private static Image[] images;
    private static int imageWidth;
    private static int imageHeight;

    public String text;
    public int kind;
    public Vector parts;

    /**
     * One Hashtable per conversation index, from sender name to palette slot.
     */
    private Vector conversationColors;

    /**
     * An empty colour model.
     */
    public Item() {
        conversationColors = new Vector();
    }

    /**
     * A plain text line.
     */
    public Item(String text) {
        this.text = text;
        this.kind = KIND_TEXT;
    }

    private Item(String text, Vector parts) {
        this.text = text;
        this.kind = KIND_RICH;
        this.parts = parts;
    }

    /**
     * Reads the codes and images once. Codes without an image are dropped.
     */
    private static synchronized void loadEmoticons() {
        if (emoticonsLoaded) {
            return;
        }

        emoticonsLoaded = true;
        codes = new String[EMOTICON_COUNT];
        images = new Image[EMOTICON_COUNT];
        for (int i = 0; i < EMOTICON_COUNT; ++i) {
            Image image = Nimbuzz.loadImage("/emoticon-" + (i + 1) + ".png");
            String code = MainApp.getText(FIRST_EMOTICON_ID + i);
            if (image != null && code != null && code.length() > 0) {
                codes[i] = code;
                images[i] = image;
                if (image.getWidth() > imageWidth) {
                    imageWidth = image.getWidth();
                }

                if (image.getHeight() > imageHeight) {
                    imageHeight = image.getHeight();
                }
            }
        }
    }

    /**
     * Width of the widest emoticon, 0 without emoticons.
     */
    public static int getImageWidth() {
        loadEmoticons();
        return imageWidth;
    }

    /**
     * Height of the tallest emoticon, 0 without emoticons.
     */
    public static int getImageHeight() {
        loadEmoticons();
        return imageHeight;
    }

    /**
     * Splits a message at its emoticon codes. At each position the longest matching code wins,
     * so ":'(" is not read as ":" plus "'(". A message without codes gives a kind 1 Item.
     */
    public static Item parse(String message) {
        loadEmoticons();
        if (message == null) {
            message = "";
        }

        Vector found = new Vector();
        int textStart = 0;
        int i = 0;
        while (i < message.length()) {
            int match = -1;
            int matchLength = 0;
            for (int e = 0; e < EMOTICON_COUNT; ++e) {
                if (codes[e] != null && codes[e].length() > matchLength && message.startsWith(codes[e], i)) {
                    match = e;
                    matchLength = codes[e].length();
                }
            }

            if (match == -1) {
                ++i;
                continue;
            }

            if (i > textStart) {
                found.addElement(message.substring(textStart, i));
            }

            found.addElement(new Integer(match));
            i += matchLength;
            textStart = i;
        }

        if (found.size() == 0) {
            return new Item(message);
        }

        if (textStart < message.length()) {
            found.addElement(message.substring(textStart));
        }

        return new Item(message, found);
    }

    public boolean isImage(int part) {
        return parts.elementAt(part) instanceof Integer;
    }

    public String getPartText(int part) {
        Object o = parts.elementAt(part);
        return o instanceof String ? (String) o : codes[((Integer) o).intValue()];
    }

    public Image getPartImage(int part) {
        Object o = parts.elementAt(part);
        return o instanceof Integer ? images[((Integer) o).intValue()] : null;
    }

    /**
     * Breaks the parts into lines no wider than width. Text breaks after spaces where it can,
     * and inside a word only when the word alone is too wide; a newline always breaks. Every
     * line is a kind 2 Item whose text is its part of the message.
     */
    public Item[] wrap(Font font, int width) {
        Vector lines = new Vector();
        Vector line = new Vector();
        StringBuffer lineText = new StringBuffer();
        int lineWidth = 0;
        for (int p = 0; p < parts.size(); ++p) {
            Object part = parts.elementAt(p);
            if (part instanceof Integer) {
                int w = images[((Integer) part).intValue()].getWidth();
                if (lineWidth + w > width && line.size() > 0) {
                    addLine(lines, line, lineText);
                    line = new Vector();
                    lineText = new StringBuffer();
                    lineWidth = 0;
                }

                line.addElement(part);
                lineText.append(codes[((Integer) part).intValue()]);
                lineWidth += w;
                continue;
            }

            String s = (String) part;
            int pos = 0;
            while (pos < s.length()) {
                if (s.charAt(pos) == '\n') {
                    addLine(lines, line, lineText);
                    line = new Vector();
                    lineText = new StringBuffer();
                    lineWidth = 0;
                    ++pos;
                    continue;
                }

                // A token is a word with the spaces that follow it.
                int end = pos;
                while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
                    ++end;
                }

                while (end < s.length() && s.charAt(end) == ' ') {
                    ++end;
                }

                String token = s.substring(pos, end);
                int w = font.stringWidth(token);
                if (lineWidth + w > width && line.size() > 0) {
                    addLine(lines, line, lineText);
                    line = new Vector();
                    lineText = new StringBuffer();
                    lineWidth = 0;
                }

                // A token wider than a whole line is cut into pieces that fit.
                while (w > width && token.length() > 1) {
                    int cut = token.length() - 1;
                    while (cut > 1 && font.stringWidth(token.substring(0, cut)) > width) {
                        --cut;
                    }

                    appendText(line, token.substring(0, cut));
                    lineText.append(token.substring(0, cut));
                    addLine(lines, line, lineText);
                    line = new Vector();
                    lineText = new StringBuffer();
                    token = token.substring(cut);
                    w = font.stringWidth(token);
                }

                appendText(line, token);
                lineText.append(token);
                lineWidth += w;
                pos = end;
            }
        }

        if (line.size() > 0 || lines.size() == 0) {
            addLine(lines, line, lineText);
        }

        Item[] result = new Item[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Text directly after text is joined into one part.
     */
    private static void appendText(Vector line, String s) {
        if (line.size() > 0 && line.lastElement() instanceof String) {
            line.setElementAt((String) line.lastElement() + s, line.size() - 1);
        } else {
            line.addElement(s);
        }
    }

    private static void addLine(Vector lines, Vector line, StringBuffer lineText) {
        lines.addElement(new Item(lineText.toString(), line));
    }

    /**
     * The light (true) or dark (false) band colour of a sender in a conversation. A sender
     * keeps the colour it got first; a null name counts as the empty name.
     */
    public int getColor(int conversation, String name, boolean light) {
        if (conversation < 0) {
            conversation = 0;
        }

        while (conversationColors.size() <= conversation) {
            conversationColors.addElement(new Hashtable());
        }

        Hashtable senders = (Hashtable) conversationColors.elementAt(conversation);
        if (name == null) {
            name = "";
        }

        Integer slot = (Integer) senders.get(name);
        if (slot == null) {
            slot = new Integer(senders.size() % (PALETTE.length / 2));
            senders.put(name, slot);
        }

        return PALETTE[slot.intValue() * 2 + (light ? 0 : 1)];
    }

    /**
     * Forgets the colours of a closed conversation; later conversations move down one index,
     * as in ConversationView.
     */
    public void removeAt(int conversation) {
        if (conversation >= 0 && conversation < conversationColors.size()) {
            conversationColors.removeElementAt(conversation);
        }
    }

    public void clear() {
        conversationColors.removeAllElements();
    }
}
