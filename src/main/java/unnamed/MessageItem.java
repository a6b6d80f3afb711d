package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MessageItem
    implements PlayerListener
{

    /**
     * Text width class from the screen size: 32 above 320 px high, 20 when either side is in
     * 129..320, otherwise 16. For the exact platform match, baselines become three quarters of
     * each font's height, with the small font 1 px higher.
     */
    public MessageItem(boolean flag)
    {
        if(MainApp.getInstance().getScreenHeight() <= 320 && MainApp.getInstance().getScreenHeight() <= 320)
        {
            if(320 >= MainApp.getInstance().getScreenHeight() && MainApp.getInstance().getScreenHeight() > 128 || 320 >= MainApp.getInstance().getScreenWidth() && MainApp.getInstance().getScreenWidth() > 128)
                maxTextWidth = 20;
            else
                maxTextWidth = 16;
        } else
        {
            maxTextWidth = 32;
        }
        if(MainApp.getInstance().getPlatformName() != null && MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i"))
        {
            defaultBaseline = (defaultFont.getHeight() * 3) / 4;
            boldBaseline = (boldFont.getHeight() * 3) / 4;
            smallBaseline = (smallFont.getHeight() * 3) / 4 - 1;
            smallBoldBaseline = (smallBoldFont.getHeight() * 3) / 4;
            largeBaseline = (largeFont.getHeight() * 3) / 4;
            largeBoldBaseline = (largeBoldFont.getHeight() * 3) / 4;
        }
    }

    /**
     * layoutMode 2 marks a separator row.
     */
    public MessageItem(boolean flag, boolean flag1)
    {
        lastKey = -1;
        displayText = "";
        layoutMode = 2;
        editing = true;
        layoutMode = 2;
        if(MainApp.getInstance().getPlatformName() != null)
        {
            isNokia6230i = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if(!isNokia6230i)
                legacyNokia = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    /**
     * layoutMode 1 marks a text row.
     */
    public MessageItem(int i, String s, boolean flag, boolean flag1)
    {
        lastKey = -1;
        displayText = "";
        layoutMode = 2;
        editing = true;
        layoutMode = 1;
        lastKey = i;
        displayText = s;
        composing = flag1;
        if(MainApp.getInstance().getPlatformName() != null)
        {
            isNokia6230i = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if(!isNokia6230i)
                legacyNokia = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    public MessageItem(int i, String s)
    {
        this(i, s, false, false);
    }

    public static String getTypeLabel(String s)
    {
        if(s.equals("voicemessage"))
            return MainApp.getText(Strings.TYPE_VOICE_MESSAGE);
        if(s.equals("audio"))
            return MainApp.getText(Strings.TYPE_AUDIO);
        if(s.equals("image"))
            return MainApp.getText(Strings.TYPE_IMAGE);
        if(s.equals("video"))
            return MainApp.getText(Strings.TYPE_VIDEO);
        else
            return MainApp.getText(Strings.TYPE_OTHER);
    }

    public static void fillTriangle(Graphics g, int i, int j, int k, int l, int i1, 
            int j1)
    {
        g.fillTriangle(i, j, k, l, i1, j1);
    }

    public static int getSlotCount()
    {
        return 3;
    }

    /**
     * Needs one '@' with a '.' somewhere after it. Inner spaces reject, but the space check runs
     * on the trimmed string, so surrounding whitespace passes.
     */
    public static boolean isValidEmail(String s)
    {
        boolean flag;
        if(s == null || s.trim().equals("") || s.trim().indexOf(" ") != -1 || s.indexOf("@") == -1)
            flag = false;
        else
        if(s.substring(s.indexOf("@") + 1) == null || s.substring(s.indexOf("@") + 1).indexOf("@") == -1 && s.substring(s.indexOf("@") + 1).indexOf(".") != -1)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Fills k-wide horizontal lines from (i, j). If i1 is not -1, it is drawn first as a one-line
     * border and the colours in ai follow below it. Passing -1 means no border, so a white border
     * must be given as 0xffffff.
     */
    public static void drawStripes(Graphics g, int i, int j, int k, int l, int i1, int ai[])
    {
        if(i1 != -1)
        {
            g.setColor(i1);
            g.drawLine(i, j, (i + k) - 1, j);
        }
        for(int j1 = 0; j1 < ai.length; j1++)
        {
            g.setColor(ai[j1]);
            if(i1 != -1)
            {
                int k1 = j + j1 + 1;
                g.drawLine(i, k1, (i + k) - 1, k1);
            } else
            {
                g.drawLine(i, j + j1, (i + k) - 1, j + j1);
            }
        }

    }

    /**
     * Averages R, G and B and keeps alpha. 0xff306090 gives (48+96+144)/3 = 96, which is
     * 0xff606060. Uses one int per pixel.
     */
    public static Image toGrayscale(Image image)
    {
        int i = image.getWidth();
        int k = image.getHeight();
        int i1 = i * k;
        int ai[] = new int[i1];
        image.getRGB(ai, 0, i, 0, 0, i, k);
        for(int j = 0; j < i1; j++)
        {
            int l = ai[j];
            int l1 = l & 0xff0000;
            int j2 = l & 0xff00;
            int k2 = l & 0xff;
            int l2 = (l1 >> 16) + (j2 >> 8) + k2;
            l2 /= 3;
            ai[j] = (l & 0xff000000) + (l2 << 16) + (l2 << 8) + l2;
        }

        return Image.createRGBImage(ai, i, k, true);
    }

    /**
     * Returns the value of the first "encoding=" entry for jpg, then jpeg, then png, up to the
     * next "encoding=", trimmed. With "encoding=png encoding=jpeg" the result is "jpeg". A null
     * property throws, so check supportsSnapshot first.
     */
    public static String getSnapshotEncoding()
    {
        String s = System.getProperty("video.snapshot.encodings");
        int i = s.indexOf("encoding=");
        if(s.indexOf("jpg") == -1)
        {
            if(s.indexOf("jpeg") == -1)
            {
                if(s.indexOf("png") != -1)
                {
                    i = s.indexOf("encoding=png");
                    if(i == -1)
                        i = s.indexOf("encoding=image/png");
                }
            } else
            {
                i = s.indexOf("encoding=jpeg");
                if(i == -1)
                    i = s.indexOf("encoding=image/jpeg");
            }
        } else
        {
            i = s.indexOf("encoding=jpg");
            if(i == -1)
                i = s.indexOf("encoding=image/jpg");
        }
        int j = s.indexOf("encoding=", i + "encoding=".length());
        if(j != -1)
            return s.substring(i + "encoding=".length(), j).trim();
        else
            return s.substring(i + "encoding=".length()).trim();
    }

    /**
     * Entries are "N name". Returns N for the first name starting with s, ignoring case; -1 for a
     * null s or no match. A non-numeric N throws.
     */
    public static int indexOfEncoding(String as[], String s)
    {
        if(s != null)
        {
            for(int i = 0; i < as.length; i++)
            {
                int j = as[i].indexOf(" ");
                if(j != -1)
                {
                    int k = Integer.parseInt(as[i].substring(0, j));
                    if(as[i].substring(j + 1).toLowerCase().startsWith(s.toLowerCase()))
                        return k;
                }
            }

        }
        return -1;
    }

    /**
     * First label that starts with s, ignoring case; -1 for a null s or no match. The search box
     * of a list screen uses it to jump to the row being typed.
     */
    public static int indexOf(String as[], String s)
    {
        if(s != null)
        {
            String s1 = s.toLowerCase();
            for(int i = 0; i < as.length; i++)
                if(as[i] != null && as[i].toLowerCase().startsWith(s1))
                    return i;

        }
        return -1;
    }

    /**
     * Keeps only the digits of a typed phone number, and a '+' when it is the first character:
     * "+49 (171) 555-12" gives "+4917155512". null gives "".
     */
    public static String cleanPhoneNumber(String s)
    {
        StringBuffer stringbuffer = new StringBuffer();
        if(s != null)
        {
            String s1 = s.trim();
            for(int i = 0; i < s1.length(); i++)
            {
                char c = s1.charAt(i);
                if(c >= '0' && c <= '9' || c == '+' && i == 0)
                    stringbuffer.append(c);
            }

        }
        return stringbuffer.toString();
    }

    /**
     * Input constraints of phone number fields (SignInScreen, SelectionScreen2).
     */
    public static int getPhoneConstraints()
    {
        return javax.microedition.lcdui.TextField.PHONENUMBER;
    }

    public static void copyItems(Vector vector, Vector vector1)
    {
        if(vector != null)
        {
            for(int i = 0; i < vector.size(); i++)
                vector1.addElement((MessageItem)vector.elementAt(i));

        }
    }

    /**
     * Each account becomes a kind-5 item, which isEditable reports as not editable.
     */
    public static Vector wrapContacts(Vector vector)
    {
        Vector vector1 = new Vector();
        if(vector != null)
        {
            for(int i = 0; i < vector.size();)
            {
                Account account = (Account)vector.elementAt(i++);
                MessageItem messageitem = new MessageItem(0, account.jid, account.displayName, null, false);
                messageitem.kind = 5;
                vector1.addElement(messageitem);
            }

        }
        return vector1;
    }

    public static boolean isBlank(String s)
    {
        boolean flag;
        if(s == null || s.trim().equals(""))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * With the border, the gradient has l-1 rows, so border plus gradient span exactly l rows.
     */
    public static void drawGradientBar(Graphics g, int i, int j, int k, int l, int i1, 
            int j1, boolean flag)
    {
        if(flag)
            drawStripes(g, i, j, k, l, j1, makeGradient(i1, j1, l - 1));
        else
            drawStripes(g, i, j, k, l, -1, makeGradient(i1, j1, l));
    }

    /**
     * The gradient is cached in a static field and rebuilt only when the bar height changes. The
     * width is clipped so the bar never runs under the scroll bar.
     */
    public static void drawProgressBar(Graphics g, int i, int j, int k, int l)
    {
        if(darkGradient == null || darkGradient.length != l - 1)
        {
            if(darkGradient != null)
                darkGradient = null;
            darkGradient = makeGradient(0x6699cc, 0x336699, l - 1);
        }
        if(k > MainApp.getInstance().getScreenWidth() - ListScreen2.getScrollBarWidth())
            k = MainApp.getInstance().getScreenWidth() - ListScreen2.getScrollBarWidth();
        drawStripes(g, i, j, k, l, 0x336699, darkGradient);
    }

    /**
     * Shares orangeGradient with drawOrangeBox, so alternating heights between the two rebuild it.
     */
    public static void drawOrangeBar(Graphics g, int i, int j, int k, int l)
    {
        if(orangeGradient == null || orangeGradient.length != l - 1)
        {
            if(orangeGradient != null)
                orangeGradient = null;
            orangeGradient = makeGradient(16750848, 16737792, l - 1);
        }
        drawStripes(g, i, j, k, l, 0xcd3400, orangeGradient);
    }

    public static void drawOrangeBox(Graphics graphics, int i, int j, int k, int l)
    {
        if(orangeGradient == null || orangeGradient.length != l - 1)
        {
            if(orangeGradient != null)
                orangeGradient = null;
            orangeGradient = makeGradient(16750848, 16737792, l - 1);
        }
        // The border line goes below the gradient, at the row after its last entry.
        int i1 = 0;
        for(int ai[] = orangeGradient; i1 < ai.length; i1++)
        {
            graphics.setColor(ai[i1]);
            graphics.drawLine(i, j + i1, (i + k) - 1, j + i1);
        }

        graphics.setColor(0xcd3400);
        graphics.drawLine(i, j + i1, (i + k) - 1, j + i1);
    }

    /**
     * Draws one vertical line per gradient entry, so k is the bar's width and l its height. A
     * non-zero i1 selects the highlight colours; zero selects grey.
     */
    public static void drawVerticalBar(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1;
        int k1;
        int ai[];
        if(i1 != 0)
        {
            j1 = 16737792;
            k1 = 16750848;
            ai = highlightGradient;
        } else
        {
            k1 = 0x999999;
            j1 = 0x777777;
            ai = greyGradient;
        }
        if(ai == null || ai.length != k - 1)
        {
            if(ai != null)
            {
                if(i1 != 0)
                    highlightGradient = null;
                else
                    greyGradient = null;
            }
            ai = makeGradient(j1, k1, k);
        }
        if(i1 == 0)
            greyGradient = ai;
        else
            highlightGradient = ai;
        for(int l1 = 0; l1 < ai.length; l1++)
        {
            g.setColor(ai[l1]);
            g.drawLine(i + l1, j, i + l1, (j + l) - 1);
        }

    }

    /**
     * Builds k colours from i to j, interpolating each ARGB channel in 8.8 fixed point. ai[0] is i
     * exactly, and the last entry reaches j up to truncation. k must be at least 2, since k-1 is
     * the divisor. Example: 0x000000 to 0x0000ff with k=3 gives a blue step of (255<<8)/2 = 32640,
     * so the blues are 0, 127, 255.
     */
    public static int[] makeGradient(int i, int j, int k)
    {
        int ai[] = new int[k];
        int l = ai.length;
        int i1 = l - 1;
        int j1 = i >>> 24;
        int k1 = j >>> 24;
        // Subtraction binds tighter than shift, so this is ((k1-j1)<<8)/(k-1).
        int l1 = (k1 - j1 << 8) / i1;
        int i2 = j1 << 8;
        int j2 = 0;
        ai[0] = i;
        j1 = i >>> 16 & 0xff;
        j2 = j1 << 8;
        k1 = j >>> 16 & 0xff;
        int k2 = (k1 - j1 << 8) / i1;
        j1 = i >>> 8 & 0xff;
        k1 = j >>> 8 & 0xff;
        int l2 = (k1 - j1 << 8) / i1;
        int i3 = j1 << 8;
        int k3 = i & 0xff;
        k1 = j & 0xff;
        int i4 = (k1 - k3 << 8) / i1;
        int j3 = k3 << 8;
        for(int l3 = 1; l3 < l; l3++)
        {
            j2 += k2;
            j3 += i4;
            i2 += l1;
            i3 += l2;
            // Each accumulator holds channel<<8. Shifting and masking drops the fraction and
            // places the channel: alpha <<16, red <<8, green as is, blue >>>8.
            int j4 = i2 << 16 & 0xff000000;
            int k4 = j2 << 8 & 0xff0000;
            int l4 = i3 & 0xff00;
            int i5 = j3 >>> 8;
            ai[l3] = j4 | k4 | l4 | i5;
        }

        return ai;
    }

    // Parses "dd-mm-yyyy" and "hh:mm" into {day, month, year, hour, minute}
    public static int[] parseDateTime(String s, String s1)
    {
        try
        {
            if(!isBlank(s) && !isBlank(s1))
            {
                int ai[] = new int[5];
                int i = s.indexOf("-");
                if(i != -1)
                {
                    int j = s.indexOf("-", i + 1);
                    if(j != -1)
                    {
                        int k = s1.indexOf(":");
                        if(k != -1)
                        {
                            ai[0] = Integer.parseInt(s.substring(0, i));
                            ai[1] = Integer.parseInt(s.substring(i + 1, j));
                            ai[2] = Integer.parseInt(s.substring(j + 1));
                            ai[3] = Integer.parseInt(s1.substring(0, k));
                            ai[4] = Integer.parseInt(s1.substring(k + 1));
                            return ai;
                        }
                    }
                }
            }
            return null;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Calendar fields: 5 is day of month, 2 is the zero-based month (hence +1), 1 is the year.
     * Output is "dd-mm-yyyy" in local time.
     */
    public static String formatDate(long l)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(5));
        if(s.length() == 1)
            s = (new StringBuffer()).append("0").append(s).toString();
        String s1 = String.valueOf(calendar.get(2) + 1);
        if(s1.length() == 1)
            s1 = (new StringBuffer()).append("0").append(s1).toString();
        String s2 = String.valueOf(calendar.get(1));
        return (new StringBuffer()).append(s).append("-").append(s1).append("-").append(s2).toString();
    }

    public static String stripAfterDot(String s)
    {
        String s1 = s;
        if(s1 != null)
        {
            int i = s1.indexOf(".");
            if(i != -1)
                s1 = s1.substring(0, i);
        }
        return s1;
    }

    /**
     * Local "yyyymmddThh:mm", the compact form the item constructor parses back; 11 is the 24-hour
     * field and 12 the minutes.
     */
    public static String formatIsoDateTime(long l)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(5));
        if(s.length() == 1)
            s = (new StringBuffer()).append("0").append(s).toString();
        String s1 = String.valueOf(calendar.get(2) + 1);
        if(s1.length() == 1)
            s1 = (new StringBuffer()).append("0").append(s1).toString();
        String s2 = String.valueOf(calendar.get(1));
        String s3 = String.valueOf(calendar.get(11));
        if(s3.length() == 1)
            s3 = (new StringBuffer()).append("0").append(s3).toString();
        String s4 = String.valueOf(calendar.get(12));
        if(s4.length() == 1)
            s4 = (new StringBuffer()).append("0").append(s4).toString();
        return (new StringBuffer()).append(s2).append(s1).append(s).append("T").append(s3).append(":").append(s4).toString();
    }

    /**
     * Matches fonts by identity with the static fonts; any other font gets the small bold
     * baseline.
     */
    public static int getBaselineFor(Font font)
    {
        int i = defaultBaseline;
        if(font != defaultFont)
        {
            if(font == boldFont)
                i = boldBaseline;
            else
            if(font == largeFont)
                i = largeBaseline;
            else
            if(font == largeBoldFont)
                i = largeBoldBaseline;
            else
            if(font == smallFont)
                i = smallBaseline;
            else
                i = smallBoldBaseline;
        } else
        {
            i = defaultBaseline;
        }
        return i;
    }

    /**
     * The stored font size (settings listFontSize, chatFontSize for getMaxHeight) never gives 0; missing
     * settings or a 0 value give 1.
     */
    public static int getMaxWidth()
    {
        int i;
        if(ListScreen2.isInitialized())
        {
            i = ListScreen2.getFontSize();
        } else
        {
            if(MainApp.getSettings() != null)
                i = MainApp.getSettings().listFontSize;
            else
                i = 1;
            if(i == 0)
                i = 1;
        }
        return i;
    }

    public static int getMaxHeight()
    {
        int i;
        if(ScrollablePanel.isReady())
        {
            i = ScrollablePanel.getSavedPosition();
        } else
        {
            if(MainApp.getSettings() != null)
                i = MainApp.getSettings().chatFontSize;
            else
                i = 1;
            if(i == 0)
                i = 1;
        }
        return i;
    }

    public static String formatTime(long l)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        String s = String.valueOf(calendar.get(11));
        if(s.length() == 1)
            s = (new StringBuffer()).append("0").append(s).toString();
        String s1 = String.valueOf(calendar.get(12));
        if(s1.length() == 1)
            s1 = (new StringBuffer()).append("0").append(s1).toString();
        return (new StringBuffer()).append(s).append(":").append(s1).toString();
    }

    /**
     * Makes an image width/i wide and draws the source at its top-left, so columns past the new
     * width are cut off; i must be non-zero.
     */
    public static Image scaleWidth(Image image, int i)
    {
        Image image1;
        if(image != null)
        {
            int j = image.getHeight();
            image1 = Image.createImage(image.getWidth() / i, j);
            Graphics graphics = image1.getGraphics();
            graphics.drawImage(image, 0, 0, 20);
        } else
        {
            image1 = null;
        }
        return image1;
    }

    /**
     * Nearest-neighbour scaling to width i, with the height kept in proportion: 200x100 at width
     * 50 is 25 high. Each target pixel gets a 1x1 clip, and the source is shifted so pixel (x*k/i,
     * y*l/i1) lands there. At x=10 the source pixel is 40, drawn from an offset of -30. The result
     * is an immutable copy.
     */
    public static Image scaleToWidth(Image image, int i, int j, boolean flag)
    {
        int k = image.getWidth();
        int l = image.getHeight();
        int i1 = -1;
        if(-1 == -1)
            i1 = (i * l) / k;
        Image image1 = Image.createImage(i, i1);
        Graphics graphics = image1.getGraphics();
        // Copies one source pixel per target pixel through a 1x1 clip
        for(int j1 = 0; j1 < i1; j1++)
        {
            for(int k1 = 0; k1 < i; k1++)
            {
                graphics.setClip(k1, j1, 1, 1);
                graphics.drawImage(image, k1 - (k1 * k) / i, j1 - (j1 * l) / i1, 20);
            }

        }

        return Image.createImage(image1);
    }

    public static boolean isLongText(String s)
    {
        boolean flag;
        if(s != null && s.length() > 8)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public static String getImageExtension(String s)
    {
        String s1;
        if(s.toLowerCase().indexOf("jpg") != -1 || s.toLowerCase().indexOf("jpeg") != -1)
            s1 = "jpg";
        else
        if(s.toLowerCase().indexOf("gif") != -1)
            s1 = "gif";
        else
            s1 = "png";
        return s1;
    }

    /**
     * Rejects non-numeric parts, years before 1900, and anything later than now. The hour and
     * minute come from the current time.
     */
    public static boolean isValidDate(String s, String s1, String s2)
    {
        try
        {
            int i = Integer.parseInt(s);
            int j = Integer.parseInt(s1) - 1;
            int k = Integer.parseInt(s2);
            Calendar calendar = Calendar.getInstance();
            calendar.set(5, i);
            calendar.set(2, j);
            calendar.set(1, k);
            if(calendar.after(Calendar.getInstance()) || k < 1900)
                return false;
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public boolean intersects(int i, int j, int k)
    {
        boolean flag;
        if(top <= i + j && charIndex > k)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public String getDisplayText()
    {
        return displayText;
    }

    public boolean hasComposition()
    {
        return composing;
    }

    public Image getActionIcon()
    {
        if(actionIcon == null)
            actionIcon = loadIcon("dialog-wait");
        return actionIcon;
    }

    public boolean isEditing()
    {
        return editing;
    }

    public int getRemainingHeight()
    {
        return MainApp.getInstance().getScreenHeight() - topY - top;
    }

    public static String toLower(String s)
    {
        String s1 = s;
        if(s1 != null)
            s1 = s1.toLowerCase();
        return s1;
    }

    public static ListListener getScreen(MessageItem messageitem)
    {
        return messageitem.screen;
    }

    /**
     * player is static, so only one clip plays across all items. Any previous clip is stopped and
     * released first. The resource path is "/" + s + "." + the controller's media extension.
     */
    public void loadPlayer(String s)
    {
        if(playing)
            stopPlayback();
        if(player != null)
            releasePlayer();
        String s1 = MainApp.getInstance().getMediaExtension();
        String s2 = (new StringBuffer()).append("/").append(s).append(".").append(s1).toString();
        String s3 = MainApp.getInstance().getMediaMimeType();
        if(s2 != null)
        {
            try
            {
                player = Manager.createPlayer(Nimbuzz.getResourceStream(s2), s3);
                player.addPlayerListener(this);
                player.realize();
                try
                {
                    // A failed prefetch is ignored; start() can still prefetch later.
                    player.prefetch();
                }
                catch(Exception exception) { }
                // displayText is set only after the player is created and realized.
                displayText = s;
            }
            catch(MediaException mediaexception) { }
            catch(IOException ioexception) { }
        }
    }

    public static boolean supportsCapture()
    {
        boolean flag;
        try
        {
            flag = checkAmrSupport("capture");
        }
        catch(RuntimeException runtimeexception)
        {
            flag = false;
        }
        return flag;
    }

    public static boolean supportsSnapshot()
    {
        boolean flag;
        if(System.getProperty("video.snapshot.encodings") != null)
            flag = true;
        else
            flag = false;
        return flag;
    }

    public void releasePlayer()
    {
        displayText = null;
        if(player != null)
        {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public void playMessage(String s, int i)
    {
        // editing makes playerUpdate release the player once playback ends.
        editing = true;
        if(MainApp.getInstance().getMediaExtension() != null)
            loadPlayer(s);
        setVolume(i);
        startPlayback();
    }

    public void startPlayback()
    {
        try
        {
            // Without a media extension, the system info sound stands in for the clip.
            if(MainApp.getInstance().getMediaExtension() == null)
            {
                AlertType.INFO.playSound(MainApp.getInstance().getDisplay());
                return;
            }
            if(player != null && !playing)
            {
                player.start();
                playing = true;
            }
        }
        catch(MediaException mediaexception) { }
    }

    public void stopPlayback()
    {
        try
        {
            if(player != null)
                player.stop();
        }
        catch(MediaException mediaexception) { }
    }

    public void playerUpdate(Player player1, String s, Object obj)
    {
        // Every terminal event clears playing. Release happens once, since editing is cleared
        // first, and only for the shared player: a late event of a replaced one releases nothing.
        if(s.equals("stopped") || s.equals("error") || s.equals("endOfMedia") || s.equals("deviceUnavailable") || s.equals("closed"))
        {
            playing = false;
            if(editing && player1 == player)
            {
                editing = false;
                releasePlayer();
            }
        }
    }

    /**
     * s is the separator. Adding "b" to "a" with "," gives "a,b", and adding it to "" gives "b".
     * The presence check is a substring match, so "ab" already counts as containing "b".
     */
    public static String appendIfAbsent(String s, String s1, String s2)
    {
        String s3;
        if(s1.indexOf(s2) == -1)
            if(s1.length() == 0)
                s3 = s2;
            else
                s3 = (new StringBuffer()).append(s1).append(s).append(s2).toString();
        else
            s3 = s1;
        return s3;
    }

    /**
     * flag keeps only available accounts (presence 2), or only the others. flag1 drops the user's own jid,
     * compared case-insensitively. A null term list keeps every account; otherwise an account must
     * match at least one term, so an empty list keeps none.
     */
    public static Vector filterItems(Vector vector, boolean flag, String as[], boolean flag1)
    {
        Vector vector1 = new Vector();
        String s = Account.normalizeJid(MainApp.getInstance().getSelfJid());
        int i = vector.size();
        for(int j = 0; j < i; j++)
        {
            Account account = (Account)vector.elementAt(j);
            if((!flag1 || !account.jid.toLowerCase().equals(s.toLowerCase())) && (flag && account.presence == 2 || !flag && account.presence != 2))
            {
                if(as != null)
                {
                    for(int k = 0; k < as.length; k++)
                    {
                        if(!account.hasFeature(as[k]))
                            continue;
                        vector1.addElement(account);
                        break;
                    }

                    continue;
                }
                vector1.addElement(account);
            }
        }

        return vector1;
    }

    /**
     * Returns a value in 0..i inclusive; i <= 0 gives 0. Integer.MAX_VALUE is lowered by one so
     * that i+1 doesn't overflow. A seed of -1 means unseeded.
     */
    public static int randomInt(int i, long l)
    {
        int j;
        if(i > 0)
        {
            if(i == 0x7fffffff)
                i--;
            Random random;
            if(l == -1L)
                random = new Random();
            else
                random = new Random(l);
            i++;
            j = random.nextInt(i);
        } else
        {
            j = 0;
        }
        return j;
    }

    /**
     * Only exactly "audio" gives null; every other string gives "amr".
     */
    public static String getAudioExtension(String s)
    {
        if(!s.equals("audio/amr") && s.equals("audio"))
            return null;
        else
            return "amr";
    }

    /**
     * 1 small, 2 medium, 3 large; anything else gives null.
     */
    public static Font getBoldFont(int i)
    {
        if(i == 1)
            return smallBoldFont;
        if(i == 2)
            return boldFont;
        if(i == 3)
            return largeBoldFont;
        else
            return null;
    }

    public static Font getPlainFont(int i)
    {
        if(i == 1)
            return smallFont;
        if(i == 2)
            return defaultFont;
        if(i == 3)
            return largeFont;
        else
            return null;
    }

    /**
     * s is the protocol passed to the platform (null means all). "audio/amr" wins over plain
     * "audio"; "audio" counts only when "audio/amr" is absent. The type is registered with the
     * controller as a side effect: "audio/amr" only for capture, plain "audio" whenever it is used
     * as the fallback.
     */
    private static boolean checkAmrSupport(String s)
    {
        boolean flag = false;
        boolean flag1 = false;
        String as[] = Manager.getSupportedContentTypes(s);
        if(as != null)
        {
            for(int i = 0; i < as.length; i++)
            {
                if(as[i].equals("audio"))
                {
                    flag = true;
                    continue;
                }
                if(!as[i].equals("audio/amr"))
                    continue;
                flag1 = true;
                if(s != null && s.equals("capture"))
                    MainApp.getInstance().registerContentType(as[i]);
                break;
            }

            if(!flag1 && flag)
            {
                MainApp.getInstance().registerContentType("audio");
                return true;
            }
            return flag1;
        }
        return false;
    }

    /**
     * Reads i as thousandths with one decimal, truncated. 1234 gives "1.2", 12345 gives "12.3", 56
     * is padded to "0056" and gives "0.0", and a single digit gives "0.0".
     */
    public static String formatThousandths(int i)
    {
        String s = String.valueOf(i);
        int j = s.length();
        if(j >= 2)
        {
            if(j < 4)
            {
                for(int k = 0; k < 4 - j; k++)
                    s = (new StringBuffer()).append("0").append(s).toString();

            }
            int l = s.length() - 3;
            return (new StringBuffer()).append(s.substring(0, l)).append(".").append(s.substring(l, l + 1)).toString();
        } else
        {
            return "0.0";
        }
    }

    public synchronized String getText()
    {
        return text;
    }

    public void setSelected(boolean flag)
    {
        selected = flag;
    }

    /**
     * Also allows '.' and '@'; null and "" pass.
     */
    public static boolean isAlphanumeric(String s)
    {
        if(s != null)
        {
            for(int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '.' && c != '@')
                    return false;
            }

        }
        return true;
    }

    public static boolean isAlphanumericDot(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && c != '.')
                return false;
        }

        return true;
    }

    /**
     * Greedy wrap into objectlist. j is the width of the first line and k the width of each later
     * line. With flag, lines break after the last space or tab, which is dropped. Without a break
     * point, the line is cut before the overflowing character. A '\n' always ends a line and is
     * not copied. The remainder is always added, so the result has at least one entry.
     */
    public static void wrapText(String s, Font font, int i, int j, int k, ObjectList objectlist, 
            boolean flag)
    {
        int i1 = -1;
        int l = 0;
        int j1 = 0;
        int k1 = 0;
        char ac[] = s.toCharArray();
        for(int l1 = 0; l1 < ac.length; l1++)
        {
            char c = ac[l1];
            j1 += font.charWidth(c);
            int i2;
            if(c != '\n')
            {
                if(j1 < j)
                {
                    if(flag && (c == ' ' || c == '\t'))
                    {
                        i1 = l1;
                        i2 = j1;
                    } else
                    {
                        i2 = k1;
                    }
                } else
                if(i1 != -1)
                {
                    i2 = k1;
                    objectlist.add(new String(ac, l, i1 - l));
                    l = i1 + 1;
                    j = k;
                    i1 = -1;
                    // Carry over only the width of the characters after the break point.
                    j1 -= k1;
                } else
                {
                    j = k;
                    objectlist.add(new String(ac, l, l1 - l));
                    l = l1;
                    j1 = 0;
                    i2 = k1;
                }
            } else
            {
                i1 = -1;
                i2 = k1;
                j = k;
                objectlist.add(new String(ac, l, l1 - l));
                l = l1 + 1;
                l1 = l;
                j1 = 0;
            }
            k1 = i2;
        }

        objectlist.add(new String(ac, l, ac.length - l));
    }

    /**
     * Only "audio/midi" and "audio/amr" can return true. The type also needs at least one protocol
     * other than capture, so that stored clips can be played.
     */
    public static boolean isMediaTypeSupported(String s)
    {
        try
        {
            boolean flag = false;
            if(s.equals("audio/midi"))
            {
                String as[] = Manager.getSupportedContentTypes(null);
                flag = false;
                if(as != null)
                {
                    for(int i = 0; i < as.length; i++)
                    {
                        if(!as[i].equals("audio/midi"))
                            continue;
                        flag = true;
                        break;
                    }

                }
            } else
            if(s.equals("audio/amr"))
                flag = checkAmrSupport(null);
            if(flag)
            {
                String as1[] = Manager.getSupportedProtocols(s);
                if(as1 == null || as1.length <= 0)
                    return false;
                for(int j = 0; j < as1.length; j++)
                    if(!as1[j].equals("capture"))
                        return true;

            }
            return false;
        }
        catch(RuntimeException runtimeexception) { }
        return false;
    }

    public static String[] getSnapshotEncodings(MainApp nimbuzzcontroller)
    {
        String s = System.getProperty("video.snapshot.encodings");
        Vector vector;
        String s1;
        try
        {
            if(s == null)
                return null;
            vector = new Vector();
            if(s.indexOf("jpg") == -1)
            {
                if(s.indexOf("jpeg") == -1)
                {
                    // Neither jpg nor jpeg is declared: use the platform's first matching
                    // encoding, minus any "&" parameters, as the prefix to collect.
                    String s2 = getSnapshotEncoding();
                    String s3;
                    if(s2.indexOf("&") != -1)
                        s3 = s2.substring(0, s2.indexOf("&"));
                    else
                        s3 = s2.substring(0);
                    collectEncodings(s, vector, s3);
                } else
                {
                    collectEncodings(s, vector, "jpeg");
                }
            } else
            {
                collectEncodings(s, vector, "jpg");
            }
            // A single declared size collapses to {null}, so only the null slot is offered.
            if(vector.size() == 1)
            {
                vector.removeAllElements();
                vector.insertElementAt(null, 0);
                String as[] = new String[vector.size()];
                vector.copyInto(as);
                return as;
            }
            // Slot 0 of every returned array is null; the real entries start at index 1.
            if(vector.size() > 0)
            {
                vector.insertElementAt(null, 0);
                String as1[] = new String[vector.size()];
                vector.copyInto(as1);
                return as1;
            }
            s1 = getSnapshotEncoding();
        }
        catch(Exception exception)
        {
            return null;
        }
        // No sizes declared by the platform: derive them from the camera's source size
        Player player1 = null;
        try
        {
            try
            {
                // Try image capture first; some devices only expose a video capture locator.
                player1 = Manager.createPlayer("capture://image");
            }
            catch(Exception exception1)
            {
                player1 = Manager.createPlayer("capture://video");
            }
            player1.realize();
            VideoControl videocontrol = (VideoControl)player1.getControl("VideoControl");
            String as2[] = null;
            if(videocontrol != null)
            {
                // VideoControl mode 1 is USE_DIRECT_VIDEO, which needs the Canvas.
                // setVisible(false) keeps the preview from drawing while only the size is read.
                videocontrol.initDisplayMode(1, nimbuzzcontroller.getCanvas());
                videocontrol.setVisible(false);
                int i = videocontrol.getSourceWidth();
                int j = videocontrol.getSourceHeight();
                int k;
                if(j > i)
                    k = j;
                else
                    k = i;
                int l = i;
                vector.addElement((new StringBuffer()).append("encoding=").append(s1).append("&width=").append(i).append("&height=").append(j).toString());
                int i1 = k;
                int j1 = j;
                while(i1 <= 640) 
                {
                    l *= 2;
                    i1 *= 2;
                    j1 *= 2;
                    if(i1 <= 640)
                        vector.addElement((new StringBuffer()).append("encoding=").append(s1).append("&width=").append(l).append("&height=").append(j1).toString());
                }
                while(k >= 160) 
                {
                    k /= 2;
                    i /= 2;
                    j /= 2;
                    if(k >= 160)
                        vector.addElement((new StringBuffer()).append("encoding=").append(s1).append("&width=").append(i).append("&height=").append(j).toString());
                }
                if(vector.size() > 0)
                {
                    vector.insertElementAt(null, 0);
                    as2 = new String[vector.size()];
                    vector.copyInto(as2);
                }
            }
            player1.close();
            return as2;
        }
        catch(Exception exception2)
        {
            try
            {
                if(player1 != null)
                    player1.close();
            }
            catch(Exception exception3) { }
            return null;
        }
    }

    public boolean isComposing()
    {
        return composing;
    }

    public static String joinStrings(String as[])
    {
        String s = null;
        if(as != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            for(int i = 0; i < as.length; i++)
                stringbuffer.append(as[i]);

            s = stringbuffer.toString();
        }
        return s;
    }

    public static boolean hasNoSpecialChars(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == ' ' || c == '"' || c == '&' || c == '\'' || c == '/' || c == ':' || c == '<' || c == '>' || c == '@')
                return false;
        }

        return true;
    }

    // Multi-tap text entry: digit keys cycle through multiTapKeys, clear keys delete
    public synchronized boolean handleKeyPress(int i, int j)
    {
        if(i != ListScreen2.KEY_BACK && !ListScreen2.isSoftKey(i, j, false))
        {
            int k;
            try
            {
                k = MainApp.getInstance().getCanvas().getGameAction(i);
            }
            catch(Exception exception)
            {
                k = 0;
            }
            boolean flag;
            // A clear key must be both -8/8 and map to an action game key. A bare 8 that is not an
            // action falls through to the digit check as '8'.
            if(i != -8 && i != 8 || !ListScreen2.isActionKey(k))
                flag = false;
            else
                flag = true;
            if(!flag)
            {
                if(i != ListScreen2.KEY_SELECT && !ListScreen2.isSoftKey(i, j, true))
                {
                    if(i < 48 || i > 57)
                        return false;
                    // Keep the previous press time in timestamp so appendDigit can measure the gap
                    // between presses.
                    timestamp = lastKeyTime;
                    lastKeyTime = System.currentTimeMillis();
                    if(composing)
                    {
                        appendDigit(i);
                        return true;
                    }
                    lastKey = i;
                    appendFirstLetter(i);
                    composing = true;
                    if(screen != null)
                        screen.onInputShown();
                    // Only one timeout thread per item: a new one is started only when none is
                    // pending.
                    if(keyTimeout == null)
                    {
                        keyTimeout = new KeyTimeoutTask(this, null);
                        (new Thread(keyTimeout)).start();
                    }
                } else
                if(!composing)
                    return false;
                return true;
            }
        }
        // Reached for BACK, for scroll keys that don't match isSoftKey(..., false), and for the
        // clear key (-8 or 8 mapped to an action). All of these delete one character while
        // composing. Deleting from empty text ends composing through reset().
        lastKey = i;
        if(composing)
        {
            if(getText().length() == 0)
            {
                reset();
                return true;
            }
            lastKeyTime = System.currentTimeMillis();
            int l = getText().length();
            if(l > 0)
            {
                setText(getText().substring(0, l - 1));
                return true;
            }
            setText("");
            return true;
        }
        // Not composing: return false so the key reaches the list.
        return false;
    }

    public void setEditing(boolean flag)
    {
        editing = flag;
    }

    /**
     * Multi-tap step. A new letter starts when more than 500 ms have passed since the previous
     * press, when the key has a single symbol ('0', '1'), or when the key differs from the last
     * one. Otherwise the last character cycles through the key's letters. For "abc2" that is a, b,
     * c, 2, then back to a.
     */
    private synchronized void appendDigit(int i)
    {
        boolean flag = false;
        boolean flag1 = false;
        // timestamp is 0 until a second press, so the first press never counts as a long pause.
        if(timestamp != 0L)
            flag1 = true;
        // A pause longer than 500 ms starts a new letter
        if(flag1 && lastKeyTime - timestamp > 500L)
            flag = true;
        int j = i - 48;
        if(!flag && multiTapKeys[j].length() == 1)
            flag = true;
        if(i == lastKey && !flag)
        {
            if(charIndex + 1 != multiTapKeys[j].length())
            {
                replaceLastChar(multiTapKeys[j].substring(charIndex + 1, charIndex + 2));
                charIndex++;
            } else
            {
                replaceLastChar(multiTapKeys[j].substring(0, 1));
                charIndex = 0;
            }
        } else
        if(getText().length() >= maxChars)
        {
            replaceLastChar(multiTapKeys[j].substring(0, 1));
            charIndex = 0;
        } else
        {
            appendFirstLetter(i);
        }
        lastKey = i;
    }

    private synchronized void replaceLastChar(String s)
    {
        String s1 = getText();
        int i = s1.length();
        if(i > 0)
        {
            StringBuffer stringbuffer = new StringBuffer();
            s1 = s1.substring(0, i - 1);
            stringbuffer.append(s1).append(s);
            s = stringbuffer.toString();
        }
        setText(s);
    }

    private void appendFirstLetter(int i)
    {
        String s = multiTapKeys[i - 48].substring(0, 1);
        charIndex = 0;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(getText()).append(s);
        String s1 = stringbuffer.toString();
        setText(s1);
    }

    public synchronized void reset()
    {
        composing = false;
        setText("");
        lastKey = -1;
        charIndex = 0;
        timestamp = 0L;
        lastKeyTime = 0L;
        // Expects keyTimeout to be non-null. handleKeyPress creates it when composing starts, but
        // an item built with composing already true has none until a digit key starts composing.
        keyTimeout.cancel();
        keyTimeout = null;
        if(screen != null)
            screen.onInputHidden();
        refresh();
    }

    public void refresh()
    {
        MainApp.getInstance().repaint();
    }

    /**
     * Search-box geometry. In this mode several fields carry layout values: kind is the panel
     * height (box + 2), layoutMode is the font baseline, lineHeight is the icon width plus a gap,
     * and maxChars is the text capacity.
     */
    public void initMetrics(int i, Font font_local)
    {
        if(font_local != null)
            font = font_local;
        else
            font = defaultFont;
        top = i;
        boxHeight = font.getHeight() + 3;
        if(actionIcon != null && boxHeight < actionIcon.getHeight() + 3)
            boxHeight = actionIcon.getHeight() + 3;
        if(actionIcon != null)
            iconOffset = (boxHeight - actionIcon.getHeight()) / 2;
        kind = boxHeight + 2;
        layoutMode = getBaselineFor(font);
        textOffset = layoutMode + 3;
        lineHeight = 0;
        if(actionIcon != null)
            lineHeight = actionIcon.getWidth() + 3;
        boxWidth = MainApp.getInstance().getScreenWidth() - leftX - 2;
        // Anchors the panel to the bottom of the screen.
        topY = MainApp.getInstance().getScreenHeight() - top - kind - 1;
        // Text width: from the text start (after the icon) to the box's right edge, minus room for
        // the " N" counter.
        int j = (leftX + boxWidth) - 2 - font.stringWidth(" N") - (leftX + 4 + lineHeight) - 2;
        StringBuffer stringbuffer = new StringBuffer();
        // maxChars is how many 'N's it takes to reach or pass width j. With 'N' 7 px wide and j =
        // 50, the widths run 7, 14, ... 56, so maxChars = 8. If j <= 0, maxChars is 0.
        maxChars = 0;
        // Count how many wide characters fit into the box
        for(int k = 0; k < j; maxChars++)
        {
            stringbuffer.append("N");
            k = font.stringWidth(stringbuffer.toString());
        }

    }

    /**
     * Records the row's span: charIndex holds its top y and top its bottom y. Returns the y below
     * the row; for text rows that is i advanced by lineHeight per line.
     */
    public int drawRow(Graphics g, int i, Font f, int j, int k, int l, boolean flag)
    {
        charIndex = i;
        top = i + maxChars;
        if(layoutMode == 1)
        {
            int i1 = l - 3;
            if(selected)
            {
                if(0 == 0)
                    g.setColor(0x6699cc);
                else
                    g.setColor(0x336699);
                g.fillRect(k + 2, i, i1, maxChars);
                g.setColor(0xffffff);
            } else
            {
                g.setColor(0);
            }
            int j1 = i + 1;
            g.setFont(f);
            // Per-platform baseline nudges: the exact match moves text up 1 px, and the broader
            // prefix moves it down 2 px for j = 1.
            if(!legacyNokia)
            {
                if(isNokia6230i)
                    j1--;
            } else
            if(j == 1)
                j1 += 2;
            int k1 = 0;
            if(composing)
            {
                // The arrow is vertically centred and its offset forced odd. With lineHeight 18
                // and leftX 9, l1 = 5, so the arrow spans y+5 to y+13 with its tip at y+9,
                // pointing right.
                int l1 = (lineHeight - leftX) / 2;
                if(l1 % 2 == 0)
                    l1++;
                int i2 = i + l1;
                int j2 = (i2 + leftX) - 1;
                int k2 = i2 + leftX / 2;
                int l2 = k + l - iconOffset - 2;
                int i3 = (l2 + iconOffset) - 2;
                if(!selected)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
                fillTriangle(g, l2, i2, l2, j2, i3, k2);
            }
            if(icon != null)
            {
                int j3 = icon.getHeight();
                int k3 = i + (lineHeight - j3) / 2;
                int l3 = k + 6;
                g.drawImage(icon, l3, k3, 20);
                k1 = 4 + j3;
                // When the icon is taller than the font, the text is centred against the icon
                // instead.
                if(f.getHeight() < j3)
                    j1 = k3 + (j3 - f.getHeight()) / 2;
                // The 8-argument constructor supplies textOffset and boxWidth as this icon's x and
                // y offsets.
                if(actionIcon != null)
                    g.drawImage(actionIcon, l3 + textOffset, k3 + boxWidth, 20);
            }
            if(editing)
            {
                if(!selected)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
            } else
            {
                // Items whose editing is false draw their text in grey.
                g.setColor(0xa8a8a8);
            }
            for(int i4 = 0; i4 < wrappedLines.length; i4++)
            {
                g.drawString(wrappedLines[i4], k + 6 + k1, j1, 20);
                j1 += lineHeight;
                i += lineHeight;
            }

        } else
        if(layoutMode == 2)
        {
            g.setColor(0x999999);
            g.drawLine(k + 6, i + maxChars / 2, k + 6 + (l - 12), i + maxChars / 2);
            return i + maxChars;
        }
        return i;
    }

    /**
     * The panel is vertically centred in its area. The counter shows the characters left and is
     * right-aligned on the baseline (anchor 72 = BASELINE|RIGHT). The text is left-aligned on the
     * baseline (68 = BASELINE|LEFT).
     */
    public synchronized void drawBox(Graphics g)
    {
        int i = topY;
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(leftX, i, boxWidth, kind);
        g.setColor(0);
        int j = i + (kind - boxHeight) / 2;
        g.drawRect(leftX, j, boxWidth, boxHeight);
        if(actionIcon != null)
            g.drawImage(actionIcon, leftX + 2, j + iconOffset + 1, 20);
        String s = " 5";
        if(getText() != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            int k = maxChars - getText().length();
            stringbuffer.append(" ").append(k);
            s = stringbuffer.toString();
        }
        g.setColor(0xa8a8a8);
        g.drawString(s, leftX + boxWidth - 2, j + textOffset, 72);
        g.setColor(0);
        g.setFont(font);
        g.drawString(displayText, leftX + 4 + lineHeight, j + textOffset, 68);
    }

    public MessageItem(String s, boolean flag, String s1, String s2, String s3)
    {
        this(s, flag, s1, 0L, s3);
        if(s2 != null)
            try
            {
                timestamp = Long.parseLong(s2);
            }
            catch(NumberFormatException numberformatexception)
            {
                timestamp = 0L;
            }
    }

    /**
     * timestamp is the numeric string from the other constructor; a malformed number leaves 0.
     */
    public MessageItem(String s, boolean flag, String s1, long l, String s2)
    {
        detail = "";
        sender = s;
        displayText = s1;
        timestamp = l;
        text = s2;
    }

    public MessageItem(int i, String s, String s1, String s2, String s3, boolean flag, int j)
    {
        this(i, s, s1, s2, s3, flag);
        lineHeight = j;
    }

    public MessageItem(int i, String s, String s1, String s2, String s3, boolean flag)
    {
        this(i, s, s1, s2, flag);
        subtitle = s3;
    }

    public MessageItem(int i, String s, String s1, String s2, boolean flag, int j)
    {
        this(i, s, s1, s2, flag);
        lineHeight = j;
    }

    public MessageItem(int i, String s, String s1, String s2, boolean flag)
    {
        address = "";
        sender = "";
        displayText = "";
        text = "";
        timeText = "";
        subtitle = "";
        detail = "";
        lineHeight = 1;
        iconOffset = 4;
        kind = -1;
        top = i;
        if(s != null)
            sender = s;
        if(s1 != null)
            address = s1;
        if(s2 != null && s2.length() > 0)
        {
            displayText = s2;
            // A 24-character stamp goes to parseTimestamp. Any other length is read as the compact
            // form written by formatIsoDateTime, "yyyymmddThh:mm": year 0-4, month 4-6, day 6-8,
            // hour 9-11, minute 12-14. Such a stamp needs at least 14 characters.
            if(s2.length() != 24)
            {
                String s3 = s2.substring(0, 4);
                String s4 = s2.substring(4, 6);
                String s5 = s2.substring(6, 8);
                text = (new StringBuffer()).append(s5).append("-").append(s4).append("-").append(s3).toString();
                String s6 = s2.substring(9, 11);
                String s7 = s2.substring(12, 14);
                timeText = (new StringBuffer()).append(s6).append(":").append(s7).toString();
            } else
            {
                String as[] = parseTimestamp(s2);
                text = as[0];
                timeText = as[1];
            }
        } else
        {
            text = formatDate(System.currentTimeMillis());
            timeText = formatTime(System.currentTimeMillis());
        }
        composing = flag;
    }

    public MessageItem(int i, String s, Image image, Image image1, int j, int k, boolean flag, 
            boolean flag1)
    {
        this(i, s, image, flag, flag1);
        actionIcon = image1;
        textOffset = j;
        boxWidth = k;
    }

    /**
     * Search-box item; leftX is the panel's x, and j the top used by initMetrics.
     */
    public MessageItem(int i, Font font_local, int j, ListListener listlistener)
    {
        text = "";
        displayText = "";
        lastKey = -1;
        maxChars = 8;
        leftX = i;
        screen = listlistener;
        actionIcon = MainApp.getInstance().getResources().loadIcon("find");
        initMetrics(j, font_local);
    }

    /**
     * kind 0 and the creation time.
     */
    public MessageItem()
    {
        timestamp = System.currentTimeMillis();
        kind = 0;
        textOffset = 0;
    }

    public MessageItem(int i, String s, Image image, boolean flag, boolean flag1)
    {
        this(i, s, false, false);
        icon = image;
        editing = flag;
        composing = flag1;
    }

    public MessageItem(boolean flag, boolean flag1, boolean flag2)
    {
        detail = "";
    }

    public Image loadIcon(String s)
    {
        try
        {
            return Nimbuzz.loadImage((new StringBuffer()).append("/").append(s).append(".png").toString());
        }
        catch(RuntimeException runtimeexception)
        {
            return null;
        }
    }

    public String getHint()
    {
        String s;
        if(getText().length() != 0)
            s = MainApp.getText(Strings.HINT_TEXT_ENTERED);
        else
            s = MainApp.getText(Strings.HINT_NO_TEXT);
        return s;
    }

    /**
     * Null becomes "". If the text would wrap, only the first line is shown, with its last 3
     * characters replaced by "...".
     */
    public void setText(String text1)
    {
        if(text1 != null)
            text = text1;
        else
            text = "";
        String s = text;
        String as[] = wrapTextLines(s, font, boxWidth - leftX - 1, boxWidth - leftX - 1, false);
        if(as.length >= 2)
        {
            String s1 = as[0];
            displayText = (new StringBuffer()).append(s1.substring(0, s1.length() - 3)).append("...").toString();
        } else
        {
            displayText = s;
        }
        refresh();
    }

    /**
     * &amp; is decoded last, each one once, so "&amp;lt;" becomes "&lt;" and "&amp;amp;" "&amp;".
     */
    public static String unescapeXml(String s)
    {
        if(s != null && s.length() > 0)
        {
            int i;
            while((i = s.indexOf("&lt;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("<").append(s.substring(i + 4)).toString();
            while((i = s.indexOf("&gt;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append(">").append(s.substring(i + 4)).toString();
            while((i = s.indexOf("&apos;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("'").append(s.substring(i + 6)).toString();
            while((i = s.indexOf("&quot;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("\"").append(s.substring(i + 6)).toString();
            for(int j = 0; (i = s.indexOf("&amp;", j)) != -1; j = i + 1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("&").append(s.substring(i + 5)).toString();
        }
        return s;
    }

    public static String escapeXml(String s)
    {
        if(s != null && s.length() > 0)
        {
            for(int i = 0; i < s.length(); i++)
            {
                boolean flag = false;
                char c = s.charAt(i);
                switch(c)
                {
                case 60: // '<'
                case 62: // '>'
                case 38: // '&'
                case 39: // '\''
                case 34: // '"'
                    flag = true;
                    break;
                }
                if(flag)
                {
                    String s1 = null;
                    switch(c)
                    {
                    case 60: // '<'
                        s1 = "&lt;";
                        break;

                    case 62: // '>'
                        s1 = "&gt;";
                        break;

                    case 38: // '&'
                        s1 = "&amp;";
                        break;

                    case 39: // '\''
                        s1 = "&apos;";
                        break;

                    case 34: // '"'
                        s1 = "&quot;";
                        break;
                    }
                    String s2 = (new StringBuffer()).append(s.substring(0, i)).append(s1).toString();
                    if(i < s.length() - 1)
                        s2 = (new StringBuffer()).append(s2).append(s.substring(i + 1)).toString();
                    s = s2;
                    // Skip past the inserted entity so its '&' is not escaped again. For "a<b", i
                    // moves from 1 to 4.
                    i += s1.length() - 1;
                }
            }

        }
        return s;
    }

    public static String urlEncodePlus(String s)
    {
        if(s.startsWith("+"))
            s = (new StringBuffer()).append("%2B").append(s.substring(1)).toString();
        return s;
    }

    /**
     * Walks each "encoding=" segment (9 is that length). It keeps segments whose value starts with
     * s1 and that carry both width= and height=, and rebuilds each as
     * "encoding=s1&width=W&height=H", dropping any other parameters. For example,
     * "encoding=jpeg&width=160&height=120&quality=80" becomes
     * "encoding=jpeg&width=160&height=120".
     */
    private static void collectEncodings(String s, Vector vector, String s1)
    {
        int j = 0;
        do
        {
            int i = s.indexOf("encoding=", j);
            if(i == -1)
                return;
            j = s.indexOf("encoding=", i + 9);
            String s2;
            if(j != -1)
                s2 = s.substring(i + 9, j).trim();
            else
                s2 = s.substring(i + 9).trim();
            if(s2.startsWith(s1))
            {
                int k = s2.indexOf("width=");
                int l = s2.indexOf("height=");
                if(k != -1 && l != -1)
                {
                    // 6 and 7 are the lengths of "width=" and "height=".
                    String s3 = readDigits(s2, k + 6);
                    String s4 = readDigits(s2, l + 7);
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("encoding=").append(s1).append("&width=").append(s3).append("&height=").append(s4);
                    String s5 = stringbuffer.toString();
                    vector.addElement(s5);
                }
            }
        } while(j != -1);
    }

    /**
     * Every separator splits, so "a,,b" gives {"a", "", "b"} and a trailing separator adds "".
     * Without a separator the result is {s}.
     */
    public static String[] splitString(String s, char c)
    {
        char ac[] = s.toCharArray();
        int j = 0;
        ObjectList objectlist = null;
        for(int i = 0; i < ac.length; i++)
            if(ac[i] == c)
            {
                if(objectlist == null)
                    objectlist = new ObjectList();
                objectlist.add(new String(ac, j, i - j));
                j = i + 1;
            }

        if(objectlist != null)
        {
            objectlist.add(new String(ac, j, ac.length - j));
            return (String[])objectlist.toArray(new String[objectlist.getSize()]);
        } else
        {
            return (new String[] {
                s
            });
        }
    }

    public static String readDigits(String s, int i)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(char c = 0; i < s.length(); c++)
        {
            c = s.charAt(i);
            if(c < '0' || c > '9')
                break;
            i++;
            stringbuffer.append(c);
        }

        return stringbuffer.toString();
    }

    /**
     * Returns s unsplit when a width is not positive, when s fits with no '\n', or when s has at
     * most one character. With newlines, each paragraph is wrapped separately, and only the first
     * paragraph uses width i.
     */
    public static String[] wrapTextLines(String s, Font font, int i, int j, boolean flag)
    {
        if(i > 0 && j > 0)
        {
            boolean flag1;
            if(s.indexOf('\n') != -1)
                flag1 = true;
            else
                flag1 = false;
            int k = font.stringWidth(s);
            if(k <= i && !flag1 || s.length() <= 1)
                return (new String[] {
                    s
                });
            ObjectList objectlist = new ObjectList();
            if(flag1)
            {
                int l = 0;
                char ac[] = s.toCharArray();
                for(int i1 = 0; i1 < ac.length; i1++)
                {
                    if(ac[i1] != '\n' && i1 != ac.length - 1)
                        continue;
                    String s1;
                    if(i1 == ac.length - 1)
                        s1 = new String(ac, l, (i1 + 1) - l);
                    else
                        s1 = new String(ac, l, i1 - l);
                    int j1 = font.stringWidth(s1);
                    if(j1 > i)
                        wrapText(s1, font, j1, i, j, objectlist, flag);
                    else
                        objectlist.add(s1);
                    // After the first paragraph, every line uses the continuation width.
                    i = j;
                    l = i1 + 1;
                }

            } else
            {
                wrapText(s, font, k, i, j, objectlist, flag);
            }
            return (String[])objectlist.toArray(new String[objectlist.getSize()]);
        } else
        {
            return (new String[] {
                s
            });
        }
    }

    public static String ellipsize(Font font_local, int i, String s)
    {
        if(font_local.stringWidth(s) > i)
        {
            int j = font_local.stringWidth("...");
            String as[] = wrapTextLines(s, font_local, i - j, i - j, false);
            StringBuffer stringbuffer = new StringBuffer();
            s = as[0];
            stringbuffer.append(s).append("...");
            s = stringbuffer.toString();
        }
        return s;
    }

    /**
     * Bare names get the default domain before the contact lookup. With no matching contact, the
     * raw address is returned.
     */
    public String resolveName()
    {
        String s = address;
        if(s.indexOf("@") == -1)
            s = (new StringBuffer()).append(s).append("@").append(MainApp.getDomain()).toString();
        Account account = MainApp.getInstance().findAccount(s);
        if(account == null)
            return address;
        else
            return account.displayName;
    }

    public String getDescription()
    {
        String s = "";
        if(address != null && !address.equals(""))
        {
            s = resolveName();
            if(!isBlank(s))
                s = (new StringBuffer()).append(MainApp.getText(Strings.CONTACT_PREFIX)).append(" ").append(s).toString();
        }
        // For voice messages, leftX holds the duration in seconds and detail follows it on a
        // second line.
        if(timeText != null && timeText.equals("voicemessage"))
            return (new StringBuffer()).append(s).append("\n").append(leftX).append(" s - ").append(detail).toString();
        else
            return s;
    }

    /**
     * s is a separator removed along with s2: after it normally, before it when s2 ends s1. With
     * "," and "a,b,c" minus "b" the result is "a,c"; from "b,c" it is "c"; from "a,b" it is "a".
     * s1 equal to s2 gives "". Only the first occurrence is removed.
     */
    public static String removeSubstring(String s, String s1, String s2)
    {
        int i = s1.indexOf(s2);
        if(i != -1)
        {
            if(s1.length() != s2.length())
            {
                if(i != 0)
                {
                    if(i != s1.length() - s2.length())
                        return (new StringBuffer()).append(s1.substring(0, i)).append(s1.substring(i + s2.length() + s.length())).toString();
                    else
                        return s1.substring(0, s1.length() - s2.length() - s.length());
                } else
                {
                    return s1.substring(s2.length() + s.length());
                }
            } else
            {
                return "";
            }
        } else
        {
            return s1;
        }
    }

    /**
     * Truncates to whole seconds.
     */
    public static String formatSeconds(long l)
    {
        int i = (int)(l / 1000L);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("").append(i);
        return stringbuffer.toString();
    }

    /**
     * Reads "/device.txt" line by line, including a last line without '\n'. Any read failure, or a
     * file with no non-blank lines, falls back to the built-in list. Missing LSK/RSK entries are
     * appended as -6 and -7.
     */
    public String[] loadDeviceCapabilities()
    {
        Vector vector = new Vector();
        vector.addElement("Other");
        vector.insertElementAt("Cldc11Midp2LargeMmapiPdaapi", vector.size());
        vector.insertElementAt("en_US", vector.size());
        vector.insertElementAt("LSK:-6", vector.size());
        vector.insertElementAt("RSK:-7", vector.size());
        vector.insertElementAt("PlatformRequestSupported:true", vector.size());
        StringBuffer stringbuffer = null;
        try
        {
            InputStream inputstream = Nimbuzz.getResourceStream("/device.txt");
            if(inputstream == null)
                throw new Exception((new StringBuffer()).append("/device.txt").append(" does Not Exist").toString());
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
            stringbuffer = new StringBuffer();
            int i;
            while((i = inputstreamreader.read()) > -1) 
                stringbuffer.append((char)i);
            inputstreamreader.close();
        }
        catch(Exception exception) { }
        String s;
        if(stringbuffer == null)
            s = null;
        else
            s = stringbuffer.toString();
        boolean hasRightSoftKey = false;
        boolean hasLeftSoftKey = false;
        Vector vector1 = new Vector();
        if(s != null)
        {
            int j = 0;
            for(int k = s.indexOf('\n'); k != -1; k = s.indexOf('\n', j))
            {
                String s1 = s.substring(j, k).trim();
                j = k + 1;
                if(!isBlank(s1))
                {
                    if(s1.startsWith("LSK:"))
                        hasLeftSoftKey = true;
                    else
                    if(s1.startsWith("RSK:"))
                        hasRightSoftKey = true;
                    addToList(vector1, s1);
                }
            }

            String s2 = s.substring(j).trim();
            if(!isBlank(s2))
            {
                if(s2.startsWith("LSK:"))
                    hasLeftSoftKey = true;
                else
                if(s2.startsWith("RSK:"))
                    hasRightSoftKey = true;
                addToList(vector1, s2);
            }
        }
        if(vector1.size() > 0)
        {
            if(!hasLeftSoftKey)
                vector1.insertElementAt("LSK:-6", vector1.size());
            if(!hasRightSoftKey)
                vector1.insertElementAt("RSK:-7", vector1.size());
            String as[] = new String[vector1.size()];
            vector1.copyInto(as);
            return as;
        } else
        {
            String as1[] = new String[vector.size()];
            vector.copyInto(as1);
            return as1;
        }
    }

    /**
     * Both branches append at the end.
     */
    private void addToList(Vector vector, String s)
    {
        if(vector.size() == 0)
        {
            vector.addElement(s);
        } else
        {
            int i = vector.size();
            vector.insertElementAt(s, i);
        }
    }

    public void setVolume(int i)
    {
        if(player != null)
        {
            VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
            if(volumecontrol != null)
                volumecontrol.setLevel(i);
        }
    }

    /**
     * The 12 labels are loaded once; i must be 0..11.
     */
    public static String getMenuLabel(int i)
    {
        if(menuLabels == null)
        {
            menuLabels = new String[12];
            menuLabels[0] = MainApp.getText(Strings.MENU_LABEL_0);
            menuLabels[1] = MainApp.getText(Strings.MENU_LABEL_1);
            menuLabels[2] = MainApp.getText(Strings.MENU_LABEL_2);
            menuLabels[3] = MainApp.getText(Strings.MENU_LABEL_3);
            menuLabels[4] = MainApp.getText(Strings.MENU_LABEL_4);
            menuLabels[5] = MainApp.getText(Strings.MENU_LABEL_5);
            menuLabels[6] = MainApp.getText(Strings.MENU_LABEL_6);
            menuLabels[7] = MainApp.getText(Strings.MENU_LABEL_7);
            menuLabels[8] = MainApp.getText(Strings.MENU_LABEL_8);
            menuLabels[9] = MainApp.getText(Strings.MENU_LABEL_9);
            menuLabels[10] = MainApp.getText(Strings.MENU_LABEL_10);
            menuLabels[11] = MainApp.getText(Strings.MENU_LABEL_11);
        }
        return menuLabels[i];
    }

    /**
     * Field mapping for the copy: detail becomes sender, sender becomes address, the sender's note
     * (subtitle) becomes text and top is kept in charIndex. For kind 7, the timestamp moves into leftX and the
     * text plus time into detail.
     */
    public static MessageItem cloneItem(MessageItem messageitem)
    {
        MessageItem messageitem1 = new MessageItem(false, false, false);
        messageitem1.text = messageitem.subtitle;
        messageitem1.displayText = null;
        messageitem1.sender = messageitem.detail;
        messageitem1.address = messageitem.sender;
        messageitem1.charIndex = messageitem.top;
        messageitem1.timestamp = messageitem.timestamp;
        if(messageitem.kind == 7)
        {
            messageitem1.leftX = (int)messageitem.timestamp;
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append(messageitem.text).append(" ").append(messageitem.timeText);
            messageitem1.detail = stringbuffer1.toString();
        }
        return messageitem1;
    }

    // Newest entries first
    public static Vector sortByDate(Vector vector)
    {
        int i = 0;
        if(vector != null)
            i = vector.size();
        if(vector != null && i > 0)
        {
            Vector vector1 = new Vector(i);
            Enumeration enumeration = vector.elements();
            for(int j = 0; j < i; j++)
            {
                MessageItem messageitem = (MessageItem)enumeration.nextElement();
                if(vector1.size() != 0)
                {
                    int k = vector1.size();
                    boolean flag = false;
                    for(int l = 0; l < k; l++)
                    {
                        MessageItem messageitem1 = (MessageItem)vector1.elementAt(l);
                        int ai[] = parseDateTime(messageitem.text, messageitem.timeText);
                        int ai1[] = parseDateTime(messageitem1.text, messageitem1.timeText);
                        int i1;
                        if(ai != null && ai1 != null)
                        {
                            if(ai[2] < ai1[2])
                                i1 = -1;
                            else
                            if(ai[2] > ai1[2])
                                i1 = 1;
                            else
                            if(ai[1] < ai1[1])
                                i1 = -1;
                            else
                            if(ai[1] > ai1[1])
                                i1 = 1;
                            else
                            if(ai[0] < ai1[0])
                                i1 = -1;
                            else
                            if(ai[0] > ai1[0])
                                i1 = 1;
                            else
                            if(ai[3] < ai1[3])
                                i1 = -1;
                            else
                            if(ai[3] > ai1[3])
                                i1 = 1;
                            else
                            if(ai[4] < ai1[4])
                                i1 = -1;
                            else
                            if(ai[4] > ai1[4])
                                i1 = 1;
                            else
                                i1 = 0;
                        } else
                        {
                            i1 = 0;
                        }
                        if(i1 >= 0)
                        {
                            vector1.insertElementAt(messageitem, l);
                            flag = true;
                            break;
                        }
                    }

                    if(!flag)
                        vector1.addElement(messageitem);
                } else
                {
                    vector1.addElement(messageitem);
                }
            }

            return vector1;
        } else
        {
            return null;
        }
    }

    // Converts a "yyyy-mm-ddThh:mm..." UTC timestamp to local "dd-mm-yyyy" and "hh:mm"
    public static String[] parseTimestamp(String s)
    {
        String as[] = new String[2];
        try
        {
            String s1 = s.substring(0, 4);
            String s2 = s.substring(5, 7);
            String s3 = s.substring(8, 10);
            String s4 = s.substring(11, 13);
            String s5 = s.substring(14, 16);
            String as1[] = {
                s3, s2, s1, s4, s5
            };
            int i = Integer.parseInt(as1[0]);
            int j = Integer.parseInt(as1[1]) - 1;
            int k = Integer.parseInt(as1[2]);
            int l = Integer.parseInt(as1[3]);
            int i1 = Integer.parseInt(as1[4]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(5, i);
            calendar.set(2, j);
            calendar.set(1, k);
            calendar.set(11, l);
            calendar.set(12, i1);
            long l1 = calendar.getTime().getTime() + (long)TimeZone.getDefault().getRawOffset();
            // 0x36ee80 ms is 3,600,000 ms, one hour, added only when daylight saving time is in effect on that date.
            if(TimeZone.getDefault().getOffset(1, k, j, i, calendar.get(7), (l * 60 + i1) * 60000) != TimeZone.getDefault().getRawOffset())
                l1 += 0x36ee80L;
            calendar.setTime(new Date(l1));
            int j1 = calendar.get(5);
            int k1 = calendar.get(2) + 1;
            int l2 = calendar.get(11);
            int i2 = calendar.get(12);
            String s6 = (new StringBuffer()).append("").append(j1).toString();
            if(j1 < 10)
                s6 = (new StringBuffer()).append("0").append(s6).toString();
            String s7 = (new StringBuffer()).append("").append(k1).toString();
            if(k1 < 10)
                s7 = (new StringBuffer()).append("0").append(s7).toString();
            String s8 = (new StringBuffer()).append("").append(l2).toString();
            if(l2 < 10)
                s8 = (new StringBuffer()).append("0").append(s8).toString();
            String s9 = (new StringBuffer()).append("").append(i2).toString();
            if(i2 < 10)
                s9 = (new StringBuffer()).append("0").append(s9).toString();
            as[0] = (new StringBuffer()).append(s6).append("-").append(s7).append("-").append(calendar.get(1)).toString();
            as[1] = (new StringBuffer()).append(s8).append(":").append(s9).toString();
            return as;
        }
        catch(Exception exception)
        {
            // The fallback reformats the same fixed positions without any zone shift. It still
            // throws if s is shorter than 16 characters.
            String s10 = s.substring(0, 4);
            String s11 = s.substring(5, 7);
            String s12 = s.substring(8, 10);
            as[0] = (new StringBuffer()).append(s12).append("-").append(s11).append("-").append(s10).toString();
            String s13 = s.substring(11, 13);
            String s14 = s.substring(14, 16);
            as[1] = (new StringBuffer()).append(s13).append(":").append(s14).toString();
            return as;
        }
    }

    public boolean isEditable()
    {
        boolean flag;
        if(kind == 5)
            flag = false;
        else
            flag = true;
        return flag;
    }

    /**
     * Text rows (layoutMode 1): lineHeight is the font or icon height plus padding, rounded up to
     * even. maxChars becomes the row's pixel height, lines times lineHeight. kind becomes the
     * first line's width plus the icon. Separator rows: maxChars is a quarter of the font height,
     * forced odd so the line sits on a centre pixel. A 16 px font gives 4, then 3.
     */
    public void layout(Font font_local, int i)
    {
        if(layoutMode == 1)
        {
            if(displayText != null)
            {
                int j = 0;
                boolean flag = false;
                int k = 0;
                int l = 0;
                if(icon != null)
                {
                    l = icon.getHeight();
                    k = icon.getWidth();
                    flag = true;
                    if(k > 0)
                    {
                        k += 6;
                        j = 4;
                    }
                }
                if(flag && l > font_local.getHeight())
                    lineHeight = l + 4;
                else
                    lineHeight = font_local.getHeight() + 2;
                if(lineHeight % 2 != 0)
                    lineHeight++;
                int i1 = i - k - j - 12;
                wrappedLines = wrapTextLines(displayText, font_local, i1, i1, true);
                if(wrappedLines == null)
                {
                    maxChars = lineHeight;
                    return;
                }
                maxChars = wrappedLines.length * lineHeight;
                kind = k + font_local.stringWidth(wrappedLines[0]);
                if(composing)
                {
                    leftX = 9;
                    iconOffset = 6;
                    kind += iconOffset;
                }
            }
        } else
        {
            maxChars = font_local.getHeight() / 4;
            if(maxChars % 2 == 0)
            {
                maxChars--;
                return;
            }
        }
    }

    private static final String multiTapKeys[];
    public static final Font boldFont;
    public static final Font defaultFont;
    public static final Font smallBoldFont;
    public static final Font smallFont;
    public static final Font largeBoldFont;
    public static final Font largeFont;
    private static int orangeGradient[];
    /**
     * Shared by all items, together with playing.
     */
    private static Player player;
    private static String menuLabels[];
    private static boolean playing;
    private static int darkGradient[];
    private static int greyGradient[];
    private static int highlightGradient[];
    public static int boldBaseline;
    public static int smallBoldBaseline;
    public static int smallBaseline;
    public static int largeBaseline;
    public static int largeBoldBaseline;
    public static int defaultBaseline;
    public static int maxTextWidth = 32;
    /**
     * One text line of the default font; its height is the step a list screen scrolls by.
     */
    public static Image lineImage;
    /**
     * Server id of a call log entry, matched against the stored entries to skip known ones.
     */
    public String entryId;
    /**
     * Counters of the stored client record (MainApp.getTrafficStats): messages counted and
     * blocked.
     */
    public int count;
    public int blocked;
    /**
     * Position of a menu item in the menu showing it, set by CommandMenu when it lays the rows
     * out.
     */
    public int index;
    private Font font;
    private Image icon;
    private KeyTimeoutTask keyTimeout;
    private ListListener screen;
    private Image actionIcon;
    private boolean selected;
    private boolean legacyNokia;
    private boolean isNokia6230i;
    public boolean composing;
    public long timestamp;
    public int kind;
    public String wrappedLines[];
    public String sender;
    public boolean editing;
    public int textOffset;
    public long lastKeyTime;
    public String displayText;
    public int top;
    public String text;
    public int lineHeight;
    public String detail;
    public int charIndex;
    public String address;
    public int boxHeight;
    public String subtitle;
    public String timeText;
    public int maxChars;
    public int layoutMode;
    public int iconOffset;
    public int boxWidth;
    public int leftX;
    public int lastKey;
    public int topY;

    /**
     * Style 1 is STYLE_BOLD, and sizes 8 and 16 are SIZE_SMALL and SIZE_LARGE. multiTapKeys is
     * indexed by digit, and each entry ends with the digit itself.
     */
    static 
    {
        defaultFont = Font.getDefaultFont();
        boldFont = Font.getFont(defaultFont.getFace(), 1, defaultFont.getSize());
        smallFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 8);
        smallBoldFont = Font.getFont(defaultFont.getFace(), 1, 8);
        largeFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 16);
        largeBoldFont = Font.getFont(defaultFont.getFace(), 1, 16);
        orangeGradient = null;
        darkGradient = null;
        greyGradient = null;
        highlightGradient = null;
        defaultBaseline = defaultFont.getBaselinePosition();
        boldBaseline = boldFont.getBaselinePosition();
        smallBaseline = smallFont.getBaselinePosition();
        smallBoldBaseline = smallBoldFont.getBaselinePosition();
        largeBaseline = largeFont.getBaselinePosition();
        largeBoldBaseline = largeBoldFont.getBaselinePosition();
        multiTapKeys = (new String[] {
            "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        });
        lineImage = Image.createImage(1, defaultFont.getHeight());
    }
}
