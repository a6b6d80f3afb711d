/*
 * MessageItem serves as a list row (menu entry, separator, or file or message record), as a
 * multi-tap search box drawn at the bottom of a screen, and as a home for static helpers for
 * drawing, strings, dates, media and device data. List rows go through layout(), which wraps the
 * label and sets the row height, and then drawRow(), which paints it and records its span. The
 * search box goes through initMetrics(), then handleKeyPress() feeding appendDigit() and
 * setText(), and then drawBox(). Many public int and String fields mean different things for each
 * of these roles. Fonts, baselines, gradient caches and one audio Player with its playing flag are
 * static and shared by every instance.
 */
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

/**
 * The class implements PlayerListener so that the instance that loaded the shared clip gets its
 * events in playerUpdate and can release it.
 */
public class MessageItem
    implements PlayerListener
{

    /**
     * Throbber width from the screen size: 32 above 320 px high, 20 when either side is in
     * 129..320, otherwise 16. For the exact platform match, baselines become three quarters of
     * each font's height, with the small font 1 px higher.
     */
    public MessageItem(boolean flag)
    {
        // The else branch covers only screens taller than 320 px. In the inner test, either side
        // being in 129..320 is enough for 20.
        if(MainApp.getInstance().getScreenHeight() <= 320)
        {
            if(320 >= MainApp.getInstance().getScreenHeight() && MainApp.getInstance().getScreenHeight() > 128 || 320 >= MainApp.getInstance().getScreenWidth() && MainApp.getInstance().getScreenWidth() > 128)
                throbberWidth = 20;
            else
                throbberWidth = 16;
        } else
        {
            throbberWidth = 32;
        }
        // The baselines are static. Building one item with this constructor on the matching
        // platform changes what getBaselineFor returns for every item and font, replacing the
        // values set in the static block.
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
     * Separator row: layoutMode 2 makes layout() give it a thin height and drawRow() paint a grey
     * horizontal line instead of text.
     */
    public MessageItem(boolean flag, boolean flag1)
    {
        lastKey = -1;
        displayText = "";
        layoutMode = 2;
        editing = true;
        layoutMode = 2;
        // The two platform flags only shift the text's y position in drawRow. A null platform name
        // leaves both false.
        if(MainApp.getInstance().getPlatformName() != null)
        {
            isNokia6230i = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            // The shorter prefix is tested only when the longer one failed, so at most one of the
            // two flags is ever true.
            if(!isNokia6230i)
                legacyNokia = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    /**
     * Menu row: layoutMode 1 makes layout() and drawRow() treat it as text. lastKey carries the
     * caller's id, displayText the label, and composing (as submenu) asks drawRow for the arrow.
     */
    public MessageItem(int id, String label, boolean flag, boolean submenu)
    {
        lastKey = -1;
        displayText = "";
        layoutMode = 2;
        editing = true;
        // The later assignment wins, so the row uses the text layout and not the separator one set
        // just above.
        layoutMode = 1;
        // For menu rows lastKey holds the item id. Only search-box items use it for the last
        // pressed key.
        lastKey = id;
        displayText = label;
        composing = submenu;
        if(MainApp.getInstance().getPlatformName() != null)
        {
            isNokia6230i = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i");
            if(!isNokia6230i)
                legacyNokia = MainApp.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }

    public MessageItem(int id, String label)
    {
        this(id, label, false, false);
    }

    /**
     * The match is exact and case-sensitive. Any other string, including "", gives the "other"
     * label, and null throws NullPointerException.
     */
    public static String getTypeLabel(String type)
    {
        if(type.equals("voicemessage"))
            return MainApp.getText(Strings.TYPE_VOICE_MESSAGE);
        if(type.equals("audio"))
            return MainApp.getText(Strings.TYPE_AUDIO);
        if(type.equals("image"))
            return MainApp.getText(Strings.TYPE_IMAGE);
        if(type.equals("video"))
            return MainApp.getText(Strings.TYPE_VIDEO);
        else
            return MainApp.getText(Strings.TYPE_OTHER);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, 
            int y3)
    {
        // The wrapper gives callers one place to route triangle drawing, which drawRow uses for
        // the submenu arrow.
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static int getSlotCount()
    {
        return 3;
    }

    public static boolean isValidEmail(String s)
    {
        boolean valid;
        if(s == null || s.trim().equals("") || s.trim().indexOf(" ") != -1 || s.indexOf("@") == -1)
            valid = false;
        else
        if(s.substring(s.indexOf("@") + 1) == null || s.substring(s.indexOf("@") + 1).indexOf("@") == -1 && s.substring(s.indexOf("@") + 1).indexOf(".") != -1)
            valid = true;
        else
            valid = false;
        return valid;
    }

    /**
     * Fills width-wide horizontal lines from (x, y). If border is not -1, it is drawn first as a
     * one-line border and the colours in ai follow below it. Passing -1 means no border, so a white
     * border must be given as 0xffffff.
     */
    public static void drawStripes(Graphics g, int x, int y, int width, int height, int border, int ai[])
    {
        // The border takes the first row, which is why every colour row below is shifted down by
        // one.
        if(border != -1)
        {
            g.setColor(border);
            g.drawLine(x, y, (x + width) - 1, y);
        }
        for(int row = 0; row < ai.length; row++)
        {
            g.setColor(ai[row]);
            if(border != -1)
            {
                // With a border, colour row n lands at y+n+1, so ai.length colour rows plus the
                // border cover ai.length+1 rows.
                int rowY = y + row + 1;
                g.drawLine(x, rowY, (x + width) - 1, rowY);
            } else
            {
                g.drawLine(x, y + row, (x + width) - 1, y + row);
            }
        }

    }

    /**
     * Converts to grey by averaging the three colour channels and keeping each pixel's alpha.
     * Example: 0xFF804020 averages (128+64+32)/3 = 74, giving 0xFF4A4A4A.
     */
    public static Image toGrayscale(Image image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        int ai[] = new int[size];
        image.getRGB(ai, 0, width, 0, 0, width, height);
        for(int j = 0; j < size; j++)
        {
            int argb = ai[j];
            int red = argb & 0xff0000;
            int green = argb & 0xff00;
            int blue = argb & 0xff;
            // Each channel is shifted down to 0..255 before the sum, so the total is at most 765
            // and the integer average fits in 0..255.
            int grey = (red >> 16) + (green >> 8) + blue;
            grey /= 3;
            // grey is at most 255, so the three shifted copies never overlap and + works like |.
            // The alpha mask keeps the original transparency.
            ai[j] = (argb & 0xff000000) + (grey << 16) + (grey << 8) + grey;
        }

        // processAlpha is true, so the preserved alpha byte is honoured in the new image.
        return Image.createRGBImage(ai, width, height, true);
    }

    /**
     * Picks the preferred snapshot encoding from the platform property in the order jpg, jpeg,
     * png. If none of them appears, start stays at the first "encoding=" and the first listed
     * entry is returned. Example: "encoding=png encoding=jpeg&width=160" has no "jpg" but has
     * "jpeg", so the result is "jpeg&width=160". A missing property throws NullPointerException,
     * so callers test supportsSnapshot first.
     */
    public static String getSnapshotEncoding()
    {
        String encodings = System.getProperty("video.snapshot.encodings");
        int start = encodings.indexOf("encoding=");
        // The plain "encoding=X" form is tried before the MIME form "encoding=image/X" for each
        // candidate.
        if(encodings.indexOf("jpg") == -1)
        {
            if(encodings.indexOf("jpeg") == -1)
            {
                if(encodings.indexOf("png") != -1)
                {
                    start = encodings.indexOf("encoding=png");
                    if(start == -1)
                        start = encodings.indexOf("encoding=image/png");
                }
            } else
            {
                start = encodings.indexOf("encoding=jpeg");
                if(start == -1)
                    start = encodings.indexOf("encoding=image/jpeg");
            }
        } else
        {
            start = encodings.indexOf("encoding=jpg");
            if(start == -1)
                start = encodings.indexOf("encoding=image/jpg");
        }
        // The search for the end starts past this segment's own key, so the value runs to the next
        // "encoding=" or to the end of the string, and any parameters after '&' stay in it.
        int end = encodings.indexOf("encoding=", start + "encoding=".length());
        if(end != -1)
            return encodings.substring(start + "encoding=".length(), end).trim();
        else
            return encodings.substring(start + "encoding=".length()).trim();
    }

    /**
     * Entries are "N name". Returns N for the first name starting with prefix, ignoring case; -1 for a
     * null prefix or no match. A non-numeric N throws.
     */
    public static int indexOfNumbered(String entries[], String prefix)
    {
        if(prefix != null)
        {
            for(int i = 0; i < entries.length; i++)
            {
                // An entry with no space is skipped, not parsed.
                int space = entries[i].indexOf(" ");
                if(space != -1)
                {
                    // The number is parsed before the name is compared, so a non-numeric number
                    // throws even in an entry whose name does not match.
                    int number = Integer.parseInt(entries[i].substring(0, space));
                    if(entries[i].substring(space + 1).toLowerCase().startsWith(prefix.toLowerCase()))
                        return number;
                }
            }

        }
        return -1;
    }

    /**
     * First label that starts with prefix, ignoring case; -1 for a null prefix or no match. The
     * search box of a list screen uses it to jump to the row being typed.
     */
    public static int indexOf(String labels[], String prefix)
    {
        if(prefix != null)
        {
            // The prefix is lowercased once outside the loop. Each label is lowercased per
            // comparison.
            String lowerPrefix = prefix.toLowerCase();
            for(int i = 0; i < labels.length; i++)
                if(labels[i] != null && labels[i].toLowerCase().startsWith(lowerPrefix))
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
        StringBuffer digits = new StringBuffer();
        if(s != null)
        {
            String trimmed = s.trim();
            for(int i = 0; i < trimmed.length(); i++)
            {
                char c = trimmed.charAt(i);
                // The '+' test uses the index in the trimmed string, so " +49" keeps its plus and
                // "0+49" drops it.
                if(c >= '0' && c <= '9' || c == '+' && i == 0)
                    digits.append(c);
            }

        }
        return digits.toString();
    }

    /**
     * Input constraints of phone number fields (SignInScreen, SelectionScreen2).
     */
    public static int getPhoneConstraints()
    {
        return javax.microedition.lcdui.TextField.PHONENUMBER;
    }

    /**
     * Appends references from source to the end of target in order, keeping duplicates. A null
     * source does nothing. target must be non-null when source has elements.
     */
    public static void copyItems(Vector source, Vector target)
    {
        if(source != null)
        {
            for(int i = 0; i < source.size(); i++)
                target.addElement(source.elementAt(i));

        }
    }

    /**
     * Each Account becomes a record item through the five-argument constructor: top 0, sender the
     * jid, address the display name, and with no stamp the date and time fields are set to now.
     * kind 5 marks the item as a wrapped contact, which makes isEditable() return false.
     */
    public static Vector wrapContacts(Vector accounts)
    {
        Vector items = new Vector();
        if(accounts != null)
        {
            for(int i = 0; i < accounts.size();)
            {
                Account account = (Account)accounts.elementAt(i++);
                MessageItem item = new MessageItem(0, account.jid, account.displayName, null, false);
                item.kind = 5;
                items.addElement(item);
            }

        }
        return items;
    }

    /**
     * Whitespace-only strings count as blank, like null and "".
     */
    public static boolean isBlank(String s)
    {
        boolean blank;
        if(s == null || s.trim().equals(""))
            blank = true;
        else
            blank = false;
        return blank;
    }

    /**
     * With the border, the gradient has height-1 rows, so border plus gradient span exactly height rows.
     */
    public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int fromColor, 
            int toColor, boolean border)
    {
        // With a border, the border line takes toColor, the gradient's end colour.
        if(border)
            drawStripes(g, x, y, width, height, toColor, makeGradient(fromColor, toColor, height - 1));
        else
            drawStripes(g, x, y, width, height, -1, makeGradient(fromColor, toColor, height));
    }

    public static void drawFocusBar(Graphics g, int x, int y, int width, int height)
    {
        // The gradient is cached in a static field and rebuilt whenever the requested height
        // differs. Callers that alternate heights therefore rebuild it on every call.
        if(darkGradient == null || darkGradient.length != height - 1)
        {
            if(darkGradient != null)
                darkGradient = null;
            darkGradient = makeGradient(0x6699cc, 0x336699, height - 1);
        }
        // The width is clamped to the screen width minus the list's scroll-bar width. x is not
        // taken into account.
        if(width > MainApp.getInstance().getScreenWidth() - ListScreen2.getScrollBarWidth())
            width = MainApp.getInstance().getScreenWidth() - ListScreen2.getScrollBarWidth();
        // The border uses the gradient's darker end colour, and the gradient rows follow below it.
        drawStripes(g, x, y, width, height, 0x336699, darkGradient);
    }

    /**
     * Shares the orangeGradient cache with drawOrangeBox. Both size it to height-1, so they reuse
     * each other's array when the heights match.
     */
    public static void drawOrangeBar(Graphics g, int x, int y, int width, int height)
    {
        if(orangeGradient == null || orangeGradient.length != height - 1)
        {
            if(orangeGradient != null)
                orangeGradient = null;
            orangeGradient = makeGradient(16750848, 16737792, height - 1);
        }
        drawStripes(g, x, y, width, height, 0xcd3400, orangeGradient);
    }

    /**
     * Same gradient as drawOrangeBar, but the border line goes at the bottom, after the gradient
     * rows, not at the top.
     */
    public static void drawOrangeBox(Graphics graphics, int x, int y, int width, int height)
    {
        if(orangeGradient == null || orangeGradient.length != height - 1)
        {
            if(orangeGradient != null)
                orangeGradient = null;
            orangeGradient = makeGradient(16750848, 16737792, height - 1);
        }
        int row = 0;
        for(int ai[] = orangeGradient; row < ai.length; row++)
        {
            graphics.setColor(ai[row]);
            graphics.drawLine(x, y + row, (x + width) - 1, y + row);
        }

        // row equals the gradient length here, which is height-1, so the border lands on the last
        // of the height rows.
        graphics.setColor(0xcd3400);
        graphics.drawLine(x, y + row, (x + width) - 1, y + row);
    }

    /**
     * Draws one vertical line per gradient entry, so width is the bar's width and height its height. A
     * non-zero highlighted selects the highlight colours; zero selects grey.
     */
    public static void drawVerticalBar(Graphics g, int x, int y, int width, int height, int highlighted)
    {
        int fromColor;
        int toColor;
        int ai[];
        // Each colour pair has its own static cache, so drawing highlighted and grey bars one
        // after the other does not discard the other's array.
        if(highlighted != 0)
        {
            fromColor = 16737792;
            toColor = 16750848;
            ai = highlightGradient;
        } else
        {
            toColor = 0x999999;
            fromColor = 0x777777;
            ai = greyGradient;
        }
        if(ai == null || ai.length != width - 1)
        {
            if(ai != null)
            {
                if(highlighted != 0)
                    highlightGradient = null;
                else
                    greyGradient = null;
            }
            ai = makeGradient(fromColor, toColor, width);
        }
        // The chosen array is stored back into its own cache field, whether or not it was rebuilt.
        if(highlighted == 0)
            greyGradient = ai;
        else
            highlightGradient = ai;
        // Columns run left to right from fromColor, so the highlighted bar goes from the darker
        // orange on the left to the lighter one on the right.
        for(int column = 0; column < ai.length; column++)
        {
            g.setColor(ai[column]);
            g.drawLine(x + column, y, x + column, (y + height) - 1);
        }

    }

    /**
     * Builds count colours from fromColor to toColor, interpolating each ARGB channel in 8.8 fixed
     * point. colors[0] is fromColor exactly, and the last entry reaches toColor up to truncation.
     * count must be at least 2, since count-1 is the divisor. Example: 0x000000 to 0x0000ff with
     * count=3 gives a blue step of (255<<8)/2 = 32640, so the blues are 0, 127, 255.
     */
    public static int[] makeGradient(int fromColor, int toColor, int count)
    {
        int colors[] = new int[count];
        int length = colors.length;
        int steps = length - 1;
        int from = fromColor >>> 24;
        int to = toColor >>> 24;
        // Subtraction binds tighter than shift, so this is ((to-from)<<8)/(count-1).
        int alphaStep = (to - from << 8) / steps;
        int alpha = from << 8;
        int red = 0;
        colors[0] = fromColor;
        from = fromColor >>> 16 & 0xff;
        red = from << 8;
        to = toColor >>> 16 & 0xff;
        int redStep = (to - from << 8) / steps;
        from = fromColor >>> 8 & 0xff;
        to = toColor >>> 8 & 0xff;
        int greenStep = (to - from << 8) / steps;
        int green = from << 8;
        int fromBlue = fromColor & 0xff;
        to = toColor & 0xff;
        int blueStep = (to - fromBlue << 8) / steps;
        int blue = fromBlue << 8;
        for(int n = 1; n < length; n++)
        {
            red += redStep;
            blue += blueStep;
            alpha += alphaStep;
            green += greenStep;
            // alpha is 8.8 fixed point, so shifting left by 16 moves its integer part into bits
            // 24..31, and the mask drops the fraction.
            int alphaBits = alpha << 16 & 0xff000000;
            // The same idea for red: a shift of 8 puts the integer part in bits 16..23.
            int redBits = red << 8 & 0xff0000;
            // green's integer part already sits in bits 8..15, so masking alone extracts it.
            int greenBits = green & 0xff00;
            // The unsigned shift leaves blue's integer part in bits 0..7. blue stays between its
            // two endpoint values, so no higher bits are set.
            int blueBits = blue >>> 8;
            colors[n] = alphaBits | redBits | greenBits | blueBits;
        }

        return colors;
    }

    // Parses "dd-mm-yyyy" and "hh:mm" into {day, month, year, hour, minute}
    public static int[] parseDateTime(String date, String time)
    {
        try
        {
            // A blank date or time returns null without parsing. Example: "05-03-2010" and "14:07"
            // give {5, 3, 2010, 14, 7}.
            if(!isBlank(date) && !isBlank(time))
            {
                int fields[] = new int[5];
                int i = date.indexOf("-");
                if(i != -1)
                {
                    int j = date.indexOf("-", i + 1);
                    if(j != -1)
                    {
                        int k = time.indexOf(":");
                        if(k != -1)
                        {
                            // Any non-numeric field throws NumberFormatException, which the catch
                            // below turns into null. Values are not range-checked, so "99-99-1"
                            // parses.
                            fields[0] = Integer.parseInt(date.substring(0, i));
                            fields[1] = Integer.parseInt(date.substring(i + 1, j));
                            // The year is everything after the second '-', so trailing text such
                            // as "2010x" makes the parse fail.
                            fields[2] = Integer.parseInt(date.substring(j + 1));
                            fields[3] = Integer.parseInt(time.substring(0, k));
                            fields[4] = Integer.parseInt(time.substring(k + 1));
                            return fields;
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
     * The month is zero-based (hence +1). Output is "dd-mm-yyyy" in local time.
     */
    public static String formatDate(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Single-digit days and months get a leading zero. For 5 March 2010 the result is
        // "05-03-2010".
        if(day.length() == 1)
            day = (new StringBuffer()).append("0").append(day).toString();
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if(month.length() == 1)
            month = (new StringBuffer()).append("0").append(month).toString();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        return (new StringBuffer()).append(day).append("-").append(month).append("-").append(year).toString();
    }

    /**
     * Keeps the text before the first '.': "a.b.c" gives "a", text with no dot comes back
     * unchanged, and null stays null.
     */
    public static String stripAfterDot(String s)
    {
        String result = s;
        if(result != null)
        {
            int i = result.indexOf(".");
            if(i != -1)
                result = result.substring(0, i);
        }
        return result;
    }

    /**
     * Local "yyyymmddThh:mm", the compact form the item constructor parses back.
     */
    public static String formatIsoDateTime(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        // The fields are zero-padded the same way as in formatDate. For 5 March 2010 at 14:07 the
        // result is "20100305T14:07". The year must be four digits for the constructor's fixed
        // offsets to line up.
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if(day.length() == 1)
            day = (new StringBuffer()).append("0").append(day).toString();
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if(month.length() == 1)
            month = (new StringBuffer()).append("0").append(month).toString();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if(hour.length() == 1)
            hour = (new StringBuffer()).append("0").append(hour).toString();
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if(minute.length() == 1)
            minute = (new StringBuffer()).append("0").append(minute).toString();
        return (new StringBuffer()).append(year).append(month).append(day).append("T").append(hour).append(":").append(minute).toString();
    }

    public static int getBaselineFor(Font font)
    {
        int baseline = defaultBaseline;
        // Fonts are compared by identity. Any font that is not one of the six shared statics,
        // including null, falls through to smallBoldBaseline.
        if(font != defaultFont)
        {
            if(font == boldFont)
                baseline = boldBaseline;
            else
            if(font == largeFont)
                baseline = largeBaseline;
            else
            if(font == largeBoldFont)
                baseline = largeBoldBaseline;
            else
            if(font == smallFont)
                baseline = smallBaseline;
            else
                baseline = smallBoldBaseline;
        } else
        {
            baseline = defaultBaseline;
        }
        return baseline;
    }

    /**
     * The stored font size (settings listFontSize, chatFontSize for getChatFontSize) never gives 0; missing
     * settings or a 0 value give 1.
     */
    public static int getListFontSize()
    {
        int size;
        if(ListScreen2.isInitialized())
        {
            // The list screen's own value is used unchanged once it exists. The mapping of 0 to 1
            // applies only on the settings path.
            size = ListScreen2.getFontSize();
        } else
        {
            if(MainApp.getSettings() != null)
                size = MainApp.getSettings().listFontSize;
            else
                size = 1;
            if(size == 0)
                size = 1;
        }
        return size;
    }

    public static int getChatFontSize()
    {
        int size;
        // Same fallback order as getListFontSize: the chat panel's live value first, then the
        // stored setting, then 1.
        if(ScrollablePanel.isReady())
        {
            size = ScrollablePanel.getFontSize();
        } else
        {
            if(MainApp.getSettings() != null)
                size = MainApp.getSettings().chatFontSize;
            else
                size = 1;
            if(size == 0)
                size = 1;
        }
        return size;
    }

    /**
     * 24-hour local "hh:mm": 9:05 in the morning gives "09:05" and 21:05 gives "21:05".
     */
    public static String formatTime(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if(hour.length() == 1)
            hour = (new StringBuffer()).append("0").append(hour).toString();
        String minute = String.valueOf(calendar.get(Calendar.MINUTE));
        if(minute.length() == 1)
            minute = (new StringBuffer()).append("0").append(minute).toString();
        return (new StringBuffer()).append(hour).append(":").append(minute).toString();
    }

    /**
     * Makes an image width/parts wide and draws the source at its top-left, so columns past the new
     * width are cut off; parts must be non-zero.
     */
    public static Image cropWidth(Image image, int parts)
    {
        Image cropped;
        if(image != null)
        {
            // The new image is mutable and the same height as the source. With parts 2, a 100x40
            // image gives a 50x40 left half.
            cropped = Image.createImage(image.getWidth() / parts, image.getHeight());
            Graphics graphics = cropped.getGraphics();
            // Anchor 20 is the MIDP value TOP|LEFT (16|4), so the source's top-left corner sits at
            // (0, 0).
            graphics.drawImage(image, 0, 0, 20);
        } else
        {
            cropped = null;
        }
        return cropped;
    }

    /**
     * Nearest-neighbour scaling to width, with the height kept in proportion: 200x100 at width
     * 50 is 25 high. Each target pixel gets a 1x1 clip, and the source is shifted so pixel
     * (x*sourceWidth/width, y*sourceHeight/height) lands there. At x=10 the source pixel is 40, drawn from an offset of -30. The result
     * is an immutable copy.
     */
    public static Image scaleToWidth(Image image, int width, int j, boolean flag)
    {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        // Integer division: 200x100 scaled to width 33 gives (33*100)/200 = 16 rows.
        int height = (width * sourceHeight) / sourceWidth;
        Image scaled = Image.createImage(width, height);
        Graphics graphics = scaled.getGraphics();
        // Copies one source pixel per target pixel through a 1x1 clip
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                graphics.setClip(x, y, 1, 1);
                graphics.drawImage(image, x - (x * sourceWidth) / width, y - (y * sourceHeight) / height, 20);
            }

        }

        return Image.createImage(scaled);
    }

    /**
     * True only for more than eight characters: "12345678" is not long, "123456789" is. null is
     * not long.
     */
    public static boolean isLongText(String s)
    {
        boolean isLong;
        if(s != null && s.length() > 8)
            isLong = true;
        else
            isLong = false;
        return isLong;
    }

    /**
     * The test is a case-insensitive substring match, so "image/JPEG" gives "jpg". Anything not
     * naming jpg, jpeg or gif, such as "bmp", gives "png". null throws.
     */
    public static String getImageExtension(String s)
    {
        String extension;
        if(s.toLowerCase().indexOf("jpg") != -1 || s.toLowerCase().indexOf("jpeg") != -1)
            extension = "jpg";
        else
        if(s.toLowerCase().indexOf("gif") != -1)
            extension = "gif";
        else
            extension = "png";
        return extension;
    }

    /**
     * The month text is 1-based and converted to Calendar's 0-based month. Non-numeric input or
     * any exception gives false.
     */
    public static boolean isValidDate(String dayText, String monthText, String yearText)
    {
        try
        {
            int day = Integer.parseInt(dayText);
            int month = Integer.parseInt(monthText) - 1;
            int year = Integer.parseInt(yearText);
            // Only day, month and year are replaced, and the time of day stays that of this
            // instance. Today's date therefore is not after the later getInstance() and passes.
            // Future dates and years before 1900 fail.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            if(calendar.after(Calendar.getInstance()) || year < 1900)
                return false;
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * After drawRow, top holds the row's bottom y and charIndex its top y. The result is true when
     * the bottom is at most i+j and the top is greater than k.
     */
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

    public boolean hasSubmenu()
    {
        return composing;
    }

    public Image getActionIcon()
    {
        // The "dialog-wait" icon is loaded on the first call and cached. A load failure leaves
        // null, so the next call tries again.
        if(actionIcon == null)
            actionIcon = loadIcon("dialog-wait");
        return actionIcon;
    }

    public boolean isEditing()
    {
        return editing;
    }

    /**
     * For a search box, initMetrics set topY to screenHeight - top - kind - 1, so this evaluates
     * to kind + 1: the panel height plus one line.
     */
    public int getPanelHeight()
    {
        return MainApp.getInstance().getScreenHeight() - topY - top;
    }

    public static String toLower(String s)
    {
        String result = s;
        if(result != null)
            result = result.toLowerCase();
        return result;
    }

    /**
     * Static accessor for the listener that the search box notifies when input is shown or hidden.
     */
    public static ListListener getScreen(MessageItem item)
    {
        return item.screen;
    }

    /**
     * player is static, so only one clip plays across all items. Any previous clip is stopped and
     * released first. The resource path is "/" + tone + "." + the controller's media extension.
     */
    public void loadPlayer(String tone)
    {
        // A running clip is stopped first. Its "stopped" event reaches playerUpdate, which
        // releases it if this item is still marked as editing.
        if(playing)
            stopPlayback();
        if(player != null)
            releasePlayer();
        String extension = MainApp.getInstance().getMediaExtension();
        String path = (new StringBuffer()).append("/").append(tone).append(".").append(extension).toString();
        String mimeType = MainApp.getInstance().getMediaMimeType();
        if(path != null)
        {
            try
            {
                // The player reads a bundled resource with the controller's MIME type. Registering
                // this as listener lets playerUpdate release the clip when it ends or fails.
                player = Manager.createPlayer(Nimbuzz.getResourceStream(path), mimeType);
                player.addPlayerListener(this);
                player.realize();
                try
                {
                    // A failed prefetch is ignored. start() prefetches on its own if needed, so
                    // playback can still work.
                    player.prefetch();
                }
                catch(Exception exception) { }
                // displayText records the tone only after realize succeeded. A media or I/O error
                // is swallowed and leaves displayText as it was.
                displayText = tone;
            }
            catch(MediaException mediaexception) { }
            catch(IOException ioexception) { }
        }
    }

    public static boolean supportsCapture()
    {
        boolean supported;
        try
        {
            // Asking about the capture protocol also registers "audio/amr" or "audio" with the
            // controller as a side effect. A RuntimeException from the platform counts as
            // unsupported.
            supported = checkAmrSupport("capture");
        }
        catch(RuntimeException runtimeexception)
        {
            supported = false;
        }
        return supported;
    }

    public static boolean supportsSnapshot()
    {
        boolean supported;
        // Only the presence of the property is tested, not its content. getSnapshotEncoding relies
        // on this check.
        if(System.getProperty("video.snapshot.encodings") != null)
            supported = true;
        else
            supported = false;
        return supported;
    }

    public void releasePlayer()
    {
        // displayText is cleared even when no player exists, so it reflects only a tone that is
        // currently loaded.
        displayText = null;
        if(player != null)
        {
            // deallocate frees the device resources before close. After close the Player cannot be
            // reused, so the static reference is dropped and loadPlayer must build a new one.
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public void playMessage(String tone, int volume)
    {
        // editing is set first so that the clip's terminal event later releases the player through
        // playerUpdate.
        editing = true;
        // Without a media extension no clip is loaded, and startPlayback falls back to the system
        // info sound. setVolume then has no player to act on.
        if(MainApp.getInstance().getMediaExtension() != null)
            loadPlayer(tone);
        setVolume(volume);
        startPlayback();
    }

    public void startPlayback()
    {
        try
        {
            // This branch returns before touching the player, so a stale player is not started
            // when the media extension is absent.
            if(MainApp.getInstance().getMediaExtension() == null)
            {
                AlertType.INFO.playSound(MainApp.getInstance().getDisplay());
                return;
            }
            // The playing guard keeps a running clip from being restarted. playerUpdate clears it
            // on the clip's terminal event.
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
            // Only stops the clip. playing stays true until the player's "stopped" event reaches
            // playerUpdate.
            if(player != null)
                player.stop();
        }
        catch(MediaException mediaexception) { }
    }

    public void playerUpdate(Player source, String s, Object eventData)
    {
        // Every terminal event clears playing. Release happens once, since editing is cleared
        // first, and only for the shared player: a late event of a replaced one releases nothing.
        if(s.equals("stopped") || s.equals("error") || s.equals("endOfMedia") || s.equals("deviceUnavailable") || s.equals("closed"))
        {
            playing = false;
            if(editing && source == player)
            {
                editing = false;
                releasePlayer();
            }
        }
    }

    /**
     * separator goes between the items. Adding "b" to "a" with "," gives "a,b", and adding it to ""
     * gives "b". The presence check is a substring match, so "ab" already counts as containing "b".
     */
    public static String appendIfAbsent(String separator, String list, String item)
    {
        String result;
        if(list.indexOf(item) == -1)
            if(list.length() == 0)
                result = item;
            else
                result = (new StringBuffer()).append(list).append(separator).append(item).toString();
        else
            result = list;
        return result;
    }

    /**
     * flag keeps only available accounts (presence 2), or only the others. excludeSelf drops the user's own jid,
     * compared case-insensitively. A null term list keeps every account; otherwise an account must
     * match at least one term, so an empty list keeps none.
     */
    public static Vector filterItems(Vector vector, boolean flag, String features[], boolean excludeSelf)
    {
        Vector result = new Vector();
        // The own jid is normalized before the loop. The comparison below also lowercases both
        // sides, so case never decides a match.
        String selfJid = Account.normalizeJid(MainApp.getInstance().getSelfJid());
        int size = vector.size();
        for(int j = 0; j < size; j++)
        {
            Account account = (Account)vector.elementAt(j);
            if((!excludeSelf || !account.jid.toLowerCase().equals(selfJid.toLowerCase())) && (flag && account.presence == 2 || !flag && account.presence != 2))
            {
                if(features != null)
                {
                    for(int k = 0; k < features.length; k++)
                    {
                        // The first matching term adds the account and breaks out, so an account
                        // is added at most once however many terms it matches.
                        if(!account.hasFeature(features[k]))
                            continue;
                        result.addElement(account);
                        break;
                    }

                    // This continue skips the unconditional add below whenever a term list was
                    // given.
                    continue;
                }
                result.addElement(account);
            }
        }

        return result;
    }

    /**
     * Returns a value in 0..max inclusive; max <= 0 gives 0. Integer.MAX_VALUE is lowered by one so
     * that max+1 doesn't overflow. A seed of -1 means unseeded.
     */
    public static int randomInt(int max, long seed)
    {
        int result;
        if(max > 0)
        {
            if(max == 0x7fffffff)
                max--;
            Random random;
            if(seed == -1L)
                random = new Random();
            else
                random = new Random(seed);
            // nextInt takes an exclusive bound, so max+1 makes max itself reachable: for max 5 the
            // call is nextInt(6), giving 0..5.
            max++;
            result = random.nextInt(max);
        } else
        {
            result = 0;
        }
        return result;
    }

    public static String getAudioExtension(String contentType)
    {
        // Returns null only for exactly "audio". Every other string, including "audio/amr" and
        // unrelated types, gives "amr". null throws.
        if(!contentType.equals("audio/amr") && contentType.equals("audio"))
            return null;
        else
            return "amr";
    }

    public static Font getBoldFont(int size)
    {
        // Sizes run 1 small, 2 medium, 3 large. Any other value gives null, so callers must pass a
        // size from the font-size getters.
        if(size == 1)
            return smallBoldFont;
        if(size == 2)
            return boldFont;
        if(size == 3)
            return largeBoldFont;
        else
            return null;
    }

    public static Font getPlainFont(int size)
    {
        // Same size scheme as getBoldFont, using the plain styles.
        if(size == 1)
            return smallFont;
        if(size == 2)
            return defaultFont;
        if(size == 3)
            return largeFont;
        else
            return null;
    }

    /**
     * protocol is passed to the platform (null means all). "audio/amr" wins over plain
     * "audio"; "audio" counts only when "audio/amr" is absent. The type is registered with the
     * controller as a side effect: "audio/amr" only for capture, plain "audio" whenever it is used
     * as the fallback.
     */
    private static boolean checkAmrSupport(String protocol)
    {
        boolean hasAudio = false;
        boolean hasAmr = false;
        String types[] = Manager.getSupportedContentTypes(protocol);
        if(types != null)
        {
            for(int i = 0; i < types.length; i++)
            {
                // Plain "audio" is only noted and the scan goes on, since a later "audio/amr"
                // takes precedence.
                if(types[i].equals("audio"))
                {
                    hasAudio = true;
                    continue;
                }
                if(!types[i].equals("audio/amr"))
                    continue;
                hasAmr = true;
                if(protocol != null && protocol.equals("capture"))
                    MainApp.getInstance().registerContentType(types[i]);
                // The scan stops at the first "audio/amr". For any other protocol the type is not
                // registered here.
                break;
            }

            // The fallback runs only when no "audio/amr" was listed. In that case "audio" is
            // registered for every protocol, including null.
            if(!hasAmr && hasAudio)
            {
                MainApp.getInstance().registerContentType("audio");
                return true;
            }
            return hasAmr;
        }
        // A null type list returns false and registers nothing.
        return false;
    }

    /**
     * Reads value as thousandths with one decimal, truncated. 1234 gives "1.2", 12345 gives "12.3", 56
     * is padded to "0056" and gives "0.0", and a single digit gives "0.0".
     */
    public static String formatThousandths(int value)
    {
        String s = String.valueOf(value);
        int length = s.length();
        if(length >= 2)
        {
            if(length < 4)
            {
                for(int k = 0; k < 4 - length; k++)
                    s = (new StringBuffer()).append("0").append(s).toString();

            }
            // point leaves three digits after it, of which only the first is kept, so the last two
            // are truncated. "0056" gives point 1, "0" and "0", hence "0.0".
            int point = s.length() - 3;
            return (new StringBuffer()).append(s.substring(0, point)).append(".").append(s.substring(point, point + 1)).toString();
        } else
        {
            return "0.0";
        }
    }

    /**
     * Synchronized with the other text-editing methods, so it reads the text under the item's
     * lock.
     */
    public synchronized String getText()
    {
        return text;
    }

    public void setSelected(boolean flag)
    {
        // drawRow reads this flag: a selected row gets a blue bar and white text and arrow.
        selected = flag;
    }

    /**
     * Letters, digits, '.' and '@' are allowed. null and "" both return true.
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

    /**
     * Like isAlphanumeric but without '@'. null throws.
     */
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
     * Greedy wrap into objectlist. width is the width of the first line and nextWidth the width of
     * each later line. With breakAtSpaces, lines break after the last space or tab, which is
     * dropped. Without a break point, the line is cut before the overflowing character. A '\n' always ends a line and is
     * not copied. The remainder is always added, so the result has at least one entry.
     */
    public static void wrapText(String s, Font font, int textWidth, int width, int nextWidth, ObjectList objectlist, 
            boolean breakAtSpaces)
    {
        int breakAt = -1;
        int start = 0;
        int lineWidth = 0;
        int breakWidth = 0;
        char ac[] = s.toCharArray();
        for(int pos = 0; pos < ac.length; pos++)
        {
            char c = ac[pos];
            // lineWidth already includes the current character when it is compared, so the
            // character that reaches or passes width is the one that forces the break.
            lineWidth += font.charWidth(c);
            int newBreakWidth;
            if(c != '\n')
            {
                if(lineWidth < width)
                {
                    if(breakAtSpaces && (c == ' ' || c == '\t'))
                    {
                        // breakWidth remembers the line width up to and including the space. After
                        // a break, that amount is subtracted so that only the characters after the
                        // space stay counted.
                        breakAt = pos;
                        newBreakWidth = lineWidth;
                    } else
                    {
                        newBreakWidth = breakWidth;
                    }
                } else
                if(breakAt != -1)
                {
                    // Example with 5 px characters and width 20 on "aa bb": the space at index 2
                    // gives breakAt 2 and breakWidth 15. The first 'b' reaches 20, so "aa" is
                    // emitted, start becomes 3, lineWidth becomes 20-15=5, and the end adds "bb".
                    newBreakWidth = breakWidth;
                    objectlist.add(new String(ac, start, breakAt - start));
                    start = breakAt + 1;
                    // Every line after the first uses nextWidth. A caller can therefore leave room
                    // for an icon or prefix on the first line only.
                    width = nextWidth;
                    breakAt = -1;
                    lineWidth -= breakWidth;
                } else
                {
                    width = nextWidth;
                    // With no space to break at, the text so far becomes a line and the
                    // overflowing character starts the next one.
                    objectlist.add(new String(ac, start, pos - start));
                    start = pos;
                    lineWidth = 0;
                    newBreakWidth = breakWidth;
                }
            } else
            {
                // A newline drops any pending break point, because the next line starts fresh
                // after it.
                breakAt = -1;
                newBreakWidth = breakWidth;
                width = nextWidth;
                objectlist.add(new String(ac, start, pos - start));
                start = pos + 1;
                // pos is moved to the new start, and the loop increment then moves it one further
                // before measuring continues.
                pos = start;
                lineWidth = 0;
            }
            breakWidth = newBreakWidth;
        }

        // Whatever is left, possibly "", becomes the last line.
        objectlist.add(new String(ac, start, ac.length - start));
    }

    public static boolean isMediaTypeSupported(String contentType)
    {
        try
        {
            boolean supported = false;
            // Only MIDI and AMR can return true. Every other content type falls through to false.
            if(contentType.equals("audio/midi"))
            {
                String types[] = Manager.getSupportedContentTypes(null);
                supported = false;
                if(types != null)
                {
                    for(int i = 0; i < types.length; i++)
                    {
                        if(!types[i].equals("audio/midi"))
                            continue;
                        supported = true;
                        break;
                    }

                }
            } else
            if(contentType.equals("audio/amr"))
                supported = checkAmrSupport(null);
            if(supported)
            {
                // The type must also be reachable through some protocol other than "capture", i.e.
                // it must be playable from a source and not only recordable.
                String protocols[] = Manager.getSupportedProtocols(contentType);
                if(protocols == null || protocols.length <= 0)
                    return false;
                for(int j = 0; j < protocols.length; j++)
                    if(!protocols[j].equals("capture"))
                        return true;

            }
            return false;
        }
        catch(RuntimeException runtimeexception) { }
        return false;
    }

    /**
     * Builds the list of snapshot settings offered to the user. When an array is returned, index 0
     * is always null and the "encoding=...&width=...&height=..." strings follow. Sizes declared by
     * the platform are preferred. Otherwise sizes are derived from the camera.
     */
    public static String[] getSnapshotEncodings(MainApp app)
    {
        String encodings = System.getProperty("video.snapshot.encodings");
        Vector vector;
        String encoding;
        try
        {
            if(encodings == null)
                return null;
            vector = new Vector();
            if(encodings.indexOf("jpg") == -1)
            {
                if(encodings.indexOf("jpeg") == -1)
                {
                    // With no jpg or jpeg listed, the prefix is the preferred value up to its
                    // first '&', e.g. "png" from "png&width=160".
                    String defaultEncoding = getSnapshotEncoding();
                    String prefix;
                    if(defaultEncoding.indexOf("&") != -1)
                        prefix = defaultEncoding.substring(0, defaultEncoding.indexOf("&"));
                    else
                        prefix = defaultEncoding.substring(0);
                    collectEncodings(encodings, vector, prefix);
                } else
                {
                    collectEncodings(encodings, vector, "jpeg");
                }
            } else
            {
                collectEncodings(encodings, vector, "jpg");
            }
            // A single declared size collapses to just {null}, so the caller is offered no choice.
            if(vector.size() == 1)
            {
                vector.removeAllElements();
                vector.insertElementAt(null, 0);
                String single[] = new String[vector.size()];
                vector.copyInto(single);
                return single;
            }
            if(vector.size() > 0)
            {
                vector.insertElementAt(null, 0);
                String result[] = new String[vector.size()];
                vector.copyInto(result);
                return result;
            }
            // Reached only when the platform declared no matching sizes, which means vector is
            // still empty for the camera step below.
            encoding = getSnapshotEncoding();
        }
        catch(Exception exception)
        {
            return null;
        }
        // No sizes declared by the platform: derive them from the camera's source size
        Player camera = null;
        try
        {
            try
            {
                // Some platforms support only the video capture locator, so it is tried when the
                // image locator fails.
                camera = Manager.createPlayer("capture://image");
            }
            catch(Exception exception1)
            {
                camera = Manager.createPlayer("capture://video");
            }
            camera.realize();
            VideoControl video = (VideoControl)camera.getControl("VideoControl");
            String derived[] = null;
            if(video != null)
            {
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO on the application's canvas, kept
                // hidden, so the source size can be read without showing a preview.
                video.initDisplayMode(1, app.getCanvas());
                video.setVisible(false);
                int width = video.getSourceWidth();
                int height = video.getSourceHeight();
                int longSide;
                if(height > width)
                    longSide = height;
                else
                    longSide = width;
                int width2 = width;
                vector.addElement((new StringBuffer()).append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString());
                int longSide2 = longSide;
                int height2 = height;
                // Doubling adds sizes whose longer side stays at most 640. For 176x144: 176x144,
                // then 352x288, and 704x576 is not added.
                while(longSide2 <= 640) 
                {
                    width2 *= 2;
                    longSide2 *= 2;
                    height2 *= 2;
                    if(longSide2 <= 640)
                        vector.addElement((new StringBuffer()).append("encoding=").append(encoding).append("&width=").append(width2).append("&height=").append(height2).toString());
                }
                // Halving adds sizes whose longer side stays at least 160. 640x480 adds 320x240
                // and 160x120, and stops at 80x60. 176x144 adds nothing, since 88 is below 160.
                while(longSide >= 160) 
                {
                    longSide /= 2;
                    width /= 2;
                    height /= 2;
                    if(longSide >= 160)
                        vector.addElement((new StringBuffer()).append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString());
                }
                if(vector.size() > 0)
                {
                    vector.insertElementAt(null, 0);
                    derived = new String[vector.size()];
                    vector.copyInto(derived);
                }
            }
            // The camera is closed on both the success path and the failure path, so the device is
            // not held after sizing.
            camera.close();
            return derived;
        }
        catch(Exception exception2)
        {
            try
            {
                if(camera != null)
                    camera.close();
            }
            catch(Exception exception3) { }
            return null;
        }
    }

    public boolean isComposing()
    {
        return composing;
    }

    /**
     * Concatenates with no separator. null gives null, and a null element is appended as the text
     * "null" by StringBuffer.
     */
    public static String joinStrings(String parts[])
    {
        String joined = null;
        if(parts != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            for(int i = 0; i < parts.length; i++)
                stringbuffer.append(parts[i]);

            joined = stringbuffer.toString();
        }
        return joined;
    }

    /**
     * Rejects space, double and single quotes, '&', '/', ':', '<', '>' and '@'. "" passes and null
     * throws.
     */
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
    public synchronized boolean handleKeyPress(int keyCode, int keyAction)
    {
        // BACK and the soft keys that match with false go straight to the delete section below.
        if(keyCode != ListScreen2.KEY_BACK && !ListScreen2.isSoftKey(keyCode, keyAction, false))
        {
            int gameAction;
            try
            {
                // getGameAction throws for key codes that are not valid on the platform. Those are
                // treated as action 0.
                gameAction = MainApp.getInstance().getCanvas().getGameAction(keyCode);
            }
            catch(Exception exception)
            {
                gameAction = 0;
            }
            boolean clearKey;
            if(keyCode != -8 && keyCode != 8 || !ListScreen2.isNotGameAction(gameAction))
                clearKey = false;
            else
                clearKey = true;
            if(!clearKey)
            {
                if(keyCode != ListScreen2.KEY_SELECT && !ListScreen2.isSoftKey(keyCode, keyAction, true))
                {
                    // Only the digit keys, codes 48..57 ('0'..'9'), are handled. Any other key
                    // returns false, so the screen can use it.
                    if(keyCode < 48 || keyCode > 57)
                        return false;
                    // timestamp keeps the time of the previous press, so appendDigit can measure
                    // the pause between presses.
                    timestamp = lastKeyTime;
                    lastKeyTime = System.currentTimeMillis();
                    // Once composing, a digit either cycles the current letter or starts a new
                    // one, as appendDigit decides.
                    if(composing)
                    {
                        appendDigit(keyCode);
                        return true;
                    }
                    // The first digit starts a session: the letter is appended, the listener is
                    // told input is visible, and one timeout task is started.
                    lastKey = keyCode;
                    appendFirstLetter(keyCode);
                    composing = true;
                    if(screen != null)
                        screen.onInputShown();
                    // Only one timeout task exists per session. reset() cancels it and sets the
                    // field to null, so the next session starts a new one.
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
        lastKey = keyCode;
        // When not composing, deletion keys are not consumed and the screen handles them.
        if(composing)
        {
            // Deleting from empty text ends the session, hides the box and cancels the timeout.
            if(getText().length() == 0)
            {
                reset();
                return true;
            }
            // Resetting lastKeyTime marks the deletion as the latest key activity.
            lastKeyTime = System.currentTimeMillis();
            int length = getText().length();
            if(length > 0)
            {
                setText(getText().substring(0, length - 1));
                return true;
            }
            setText("");
            return true;
        }
        return false;
    }

    public void setEditing(boolean flag)
    {
        editing = flag;
    }

    /**
     * Multi-tap example: '2' gives "a"; '2' again within 500 ms moves charIndex to 1 and gives
     * "b"; then "c", "2", and back to "a". A different digit, or the same digit after a longer
     * pause, appends a new letter.
     */
    private synchronized void appendDigit(int keyCode)
    {
        boolean newLetter = false;
        boolean pressedBefore = false;
        if(timestamp != 0L)
            pressedBefore = true;
        // A pause longer than 500 ms starts a new letter
        if(pressedBefore && lastKeyTime - timestamp > 500L)
            newLetter = true;
        int digit = keyCode - 48;
        // Keys '0' and '1' have one character each, so every press of them appends instead of
        // cycling.
        if(!newLetter && multiTapKeys[digit].length() == 1)
            newLetter = true;
        if(keyCode == lastKey && !newLetter)
        {
            if(charIndex + 1 != multiTapKeys[digit].length())
            {
                replaceLastChar(multiTapKeys[digit].substring(charIndex + 1, charIndex + 2));
                charIndex++;
            } else
            {
                replaceLastChar(multiTapKeys[digit].substring(0, 1));
                charIndex = 0;
            }
        } else
        if(getText().length() >= maxChars)
        {
            replaceLastChar(multiTapKeys[digit].substring(0, 1));
            charIndex = 0;
        } else
        {
            appendFirstLetter(keyCode);
        }
        // Stored after the decision, so the next press compares against this key.
        lastKey = keyCode;
    }

    private synchronized void replaceLastChar(String letter)
    {
        String current = getText();
        int length = current.length();
        // On empty text the letter becomes the whole text.
        if(length > 0)
        {
            StringBuffer stringbuffer = new StringBuffer();
            current = current.substring(0, length - 1);
            stringbuffer.append(current).append(letter);
            letter = stringbuffer.toString();
        }
        setText(letter);
    }

    private void appendFirstLetter(int keyCode)
    {
        // keyCode must be 48..57. charIndex goes back to 0 because the new letter is the first in
        // its key's cycle.
        String letter = multiTapKeys[keyCode - 48].substring(0, 1);
        charIndex = 0;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(getText()).append(letter);
        setText(stringbuffer.toString());
    }

    public synchronized void reset()
    {
        // All state is cleared before the listener is told and the screen repaints, so the
        // listener already sees the empty text. keyTimeout must be non-null here, which holds
        // during a session started by handleKeyPress.
        composing = false;
        setText("");
        lastKey = -1;
        charIndex = 0;
        timestamp = 0L;
        lastKeyTime = 0L;
        keyTimeout.cancel();
        keyTimeout = null;
        if(screen != null)
            screen.onInputHidden();
        refresh();
    }

    public void refresh()
    {
        // Repaints the whole application screen, not just the box.
        MainApp.getInstance().repaint();
    }

    /**
     * Lays out the search box. For this role, kind holds the panel height, layoutMode the
     * baseline, textOffset the text y inside the box, lineHeight the space taken by the icon, and
     * top the footer height under the panel. Example with a 240x320 screen, leftX 0, footer 20 and
     * a 16 px font with no icon: boxHeight 19, kind 21, topY 320-20-21-1 = 278.
     */
    public void initMetrics(int footerHeight, Font textFont)
    {
        if(textFont != null)
            font = textFont;
        else
            font = defaultFont;
        top = footerHeight;
        // The box is 3 px taller than the font, or than the icon if the icon is taller. iconOffset
        // centres the icon vertically.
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
        // The box spans from leftX to 2 px short of the right edge of the screen.
        boxWidth = MainApp.getInstance().getScreenWidth() - leftX - 2;
        topY = MainApp.getInstance().getScreenHeight() - top - kind - 1;
        // The text area is the box interior minus the width of " N", which reserves room for the
        // counter, and minus the icon area and padding.
        int textWidth = (leftX + boxWidth) - 2 - font.stringWidth(" N") - (leftX + 4 + lineHeight) - 2;
        StringBuffer stringbuffer = new StringBuffer();
        // maxChars is how many 'N's it takes to reach or pass textWidth. With 'N' 7 px wide and textWidth =
        // 50, the widths run 7, 14, ... 56, so maxChars = 8. If textWidth <= 0, maxChars is 0.
        maxChars = 0;
        // Count how many wide characters fit into the box
        for(int width = 0; width < textWidth; maxChars++)
        {
            stringbuffer.append("N");
            width = font.stringWidth(stringbuffer.toString());
        }

    }

    /**
     * Records the row's span: charIndex holds its top y and top its bottom y. Returns the y below
     * the row; for text rows that is y advanced by lineHeight per line.
     */
    public int drawRow(Graphics g, int y, Font rowFont, int j, int x, int width, boolean flag)
    {
        charIndex = y;
        // maxChars here is the row height computed by layout(), so top becomes the row's bottom y.
        top = y + maxChars;
        if(layoutMode == 1)
        {
            // The selection bar starts 2 px in and ends 1 px before the right edge.
            int barWidth = width - 3;
            if(selected)
            {
                g.setColor(0x6699cc);
                g.fillRect(x + 2, y, barWidth, maxChars);
                g.setColor(0xffffff);
            } else
            {
                g.setColor(0);
            }
            int textY = y + 1;
            g.setFont(rowFont);
            // Platform tweaks to the text y: one platform moves text 1 px up, the other 2 px down,
            // and the latter only when j is 1.
            if(!legacyNokia)
            {
                if(isNokia6230i)
                    textY--;
            } else
            if(j == 1)
                textY += 2;
            int iconSpace = 0;
            if(composing)
            {
                // The arrow is vertically centred and its offset forced odd. With lineHeight 18
                // and leftX 9, arrowOffset = 5, so the arrow spans y+5 to y+13 with its tip at y+9,
                // pointing right.
                int arrowOffset = (lineHeight - leftX) / 2;
                if(arrowOffset % 2 == 0)
                    arrowOffset++;
                int arrowTop = y + arrowOffset;
                int arrowBottom = (arrowTop + leftX) - 1;
                int arrowMiddle = arrowTop + leftX / 2;
                // iconOffset is 6 for submenu rows (from layout()), so the arrow is 4 px wide and
                // starts 8 px from the right edge: with x 0 and width 200, its base is at 192 and
                // its tip at 196.
                int arrowX = x + width - iconOffset - 2;
                int arrowTipX = (arrowX + iconOffset) - 2;
                if(!selected)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
                fillTriangle(g, arrowX, arrowTop, arrowX, arrowBottom, arrowTipX, arrowMiddle);
            }
            if(icon != null)
            {
                int iconHeight = icon.getHeight();
                // The icon is centred in one line's height, and text is re-centred on the icon
                // when the font is shorter than the icon.
                int iconY = y + (lineHeight - iconHeight) / 2;
                int iconX = x + 6;
                g.drawImage(icon, iconX, iconY, 20);
                // The text is shifted right by the icon's height plus 4, not by its width.
                iconSpace = 4 + iconHeight;
                if(rowFont.getHeight() < iconHeight)
                    textY = iconY + (iconHeight - rowFont.getHeight()) / 2;
                // The badge offsets come from the eight-argument constructor, which stores them in
                // textOffset and boxWidth.
                if(actionIcon != null)
                    g.drawImage(actionIcon, iconX + textOffset, iconY + boxWidth, 20);
            }
            // A row built as disabled (editing false) is drawn grey whether or not it is selected.
            if(editing)
            {
                if(!selected)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
            } else
            {
                g.setColor(0xa8a8a8);
            }
            // wrappedLines is filled by layout(), which must run before the first draw. Each line
            // advances both the text y and the returned y by lineHeight.
            for(int line = 0; line < wrappedLines.length; line++)
            {
                g.drawString(wrappedLines[line], x + 6 + iconSpace, textY, 20);
                textY += lineHeight;
                y += lineHeight;
            }

        } else
        if(layoutMode == 2)
        {
            g.setColor(0x999999);
            // The separator line is centred in its row height and inset 6 px on each side.
            g.drawLine(x + 6, y + maxChars / 2, x + 6 + (width - 12), y + maxChars / 2);
            return y + maxChars;
        }
        return y;
    }

    public synchronized void drawBox(Graphics g)
    {
        int panelY = topY;
        g.setFont(font);
        g.setColor(0xffffff);
        // The panel background spans kind rows, with the box centred vertically in it.
        g.fillRect(leftX, panelY, boxWidth, kind);
        g.setColor(0);
        int boxY = panelY + (kind - boxHeight) / 2;
        g.drawRect(leftX, boxY, boxWidth, boxHeight);
        if(actionIcon != null)
            g.drawImage(actionIcon, leftX + 2, boxY + iconOffset + 1, 20);
        // The default counter is shown only when text is null. Otherwise it shows the characters
        // still allowed: maxChars 8 with "ab" gives " 6".
        String counter = " 5";
        if(getText() != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            int left = maxChars - getText().length();
            stringbuffer.append(" ").append(left);
            counter = stringbuffer.toString();
        }
        g.setColor(0xa8a8a8);
        // Anchor 72 is BASELINE|RIGHT (64|8), so the counter's right end sits 2 px inside the box.
        g.drawString(counter, leftX + boxWidth - 2, boxY + textOffset, 72);
        g.setColor(0);
        g.setFont(font);
        // Anchor 68 is BASELINE|LEFT (64|4). displayText is the possibly shortened form set by
        // setText, not the full text.
        g.drawString(displayText, leftX + 4 + lineHeight, boxY + textOffset, 68);
    }

    public MessageItem(String fileName, boolean flag, String displayText, String size, String note)
    {
        this(fileName, flag, displayText, 0L, note);
        // The size arrives as decimal text and is parsed after delegation. A null size leaves 0
        // from the other constructor.
        if(size != null)
            try
            {
                timestamp = Long.parseLong(size);
            }
            catch(NumberFormatException numberformatexception)
            {
                timestamp = 0L;
            }
    }

    /**
     * A file item: timestamp holds the size in bytes, which the other constructor takes as a
     * numeric string; a malformed number leaves 0.
     */
    public MessageItem(String fileName, boolean flag, String displayText, long size, String note)
    {
        detail = "";
        sender = fileName;
        this.displayText = displayText;
        timestamp = size;
        // For file items text holds the note, not a date.
        text = note;
    }

    public MessageItem(int i, String s, String peer, String stamp, String note, boolean flag, int j)
    {
        this(i, s, peer, stamp, note, flag);
        // The extra int overrides the default lineHeight of 1 that the five-argument constructor
        // sets.
        lineHeight = j;
    }

    public MessageItem(int i, String s, String peer, String stamp, String note, boolean flag)
    {
        this(i, s, peer, stamp, flag);
        // The note is kept in subtitle. cloneItem later copies it into the copy's text.
        subtitle = note;
    }

    public MessageItem(int i, String s, String peer, String stamp, boolean flag, int j)
    {
        this(i, s, peer, stamp, flag);
        lineHeight = j;
    }

    /**
     * Record item: top holds i, sender s, address peer, text the date as "dd-mm-yyyy" and timeText
     * the time as "hh:mm". Null strings keep the "" defaults so later string operations don't meet
     * null.
     */
    public MessageItem(int i, String s, String peer, String stamp, boolean flag)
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
        if(peer != null)
            address = peer;
        if(stamp != null && stamp.length() > 0)
        {
            displayText = stamp;
            // Any length other than 24 is read as the compact "yyyymmddThh:mm" form from
            // formatIsoDateTime, by fixed offsets. "20100305T14:07" gives "05-03-2010" and
            // "14:07". A shorter string throws StringIndexOutOfBoundsException.
            if(stamp.length() != 24)
            {
                String year = stamp.substring(0, 4);
                String month = stamp.substring(4, 6);
                String day = stamp.substring(6, 8);
                text = (new StringBuffer()).append(day).append("-").append(month).append("-").append(year).toString();
                String hour = stamp.substring(9, 11);
                String minute = stamp.substring(12, 14);
                timeText = (new StringBuffer()).append(hour).append(":").append(minute).toString();
            } else
            {
                // A 24-character stamp is treated as UTC "yyyy-mm-ddThh:mm..." and converted to
                // local time.
                String parts[] = parseTimestamp(stamp);
                text = parts[0];
                timeText = parts[1];
            }
        } else
        {
            // Without a stamp, the item is dated now, and displayText stays "".
            text = formatDate(System.currentTimeMillis());
            timeText = formatTime(System.currentTimeMillis());
        }
        composing = flag;
    }

    public MessageItem(int i, String s, Image image, Image badge, int j, int k, boolean enabled, 
            boolean submenu)
    {
        this(i, s, image, enabled, submenu);
        // drawRow draws the badge at the offsets held in textOffset and boxWidth, relative to the
        // main icon.
        actionIcon = badge;
        textOffset = j;
        boxWidth = k;
    }

    /**
     * Search-box item; leftX is the panel's x, and footerHeight the top used by initMetrics.
     */
    public MessageItem(int i, Font textFont, int footerHeight, ListListener listener)
    {
        text = "";
        displayText = "";
        lastKey = -1;
        // initMetrics below replaces this with the number of characters that fit the box.
        maxChars = 8;
        leftX = i;
        screen = listener;
        // The icon is loaded before initMetrics because the box height and text start depend on
        // its size.
        actionIcon = MainApp.getInstance().getResources().loadIcon("find");
        initMetrics(footerHeight, textFont);
    }

    public MessageItem()
    {
        // Items built this way are stamped with their creation time.
        timestamp = System.currentTimeMillis();
        kind = 0;
        textOffset = 0;
    }

    public MessageItem(int i, String label, Image image, boolean enabled, boolean submenu)
    {
        this(i, label, false, false);
        icon = image;
        // enabled becomes editing, which drawRow uses to grey out disabled rows. composing asks
        // for the submenu arrow.
        editing = enabled;
        composing = submenu;
    }

    public MessageItem(boolean flag, boolean flag1, boolean flag2)
    {
        // Used by cloneItem. Only detail is initialised, and cloneItem sets the other fields it
        // needs.
        detail = "";
    }

    public Image loadIcon(String name)
    {
        try
        {
            // Loads "/name.png" from the application resources. A RuntimeException during loading
            // gives null.
            return Nimbuzz.loadImage((new StringBuffer()).append("/").append(name).append(".png").toString());
        }
        catch(RuntimeException runtimeexception)
        {
            return null;
        }
    }

    public String getHint()
    {
        String hint;
        // getText() must not be null. The constructors used for search boxes start it as "".
        if(getText().length() != 0)
            hint = MainApp.getText(Strings.HINT_TEXT_ENTERED);
        else
            hint = MainApp.getText(Strings.HINT_NO_TEXT);
        return hint;
    }

    public void setText(String newText)
    {
        if(newText != null)
            text = newText;
        else
            text = "";
        String shown = text;
        // Needs font and boxWidth from initMetrics, so setText is only meaningful after it. Lines
        // are not broken at spaces, so the split falls at a character boundary.
        String lines[] = wrapTextLines(shown, font, boxWidth - leftX - 1, boxWidth - leftX - 1, false);
        if(lines.length >= 2)
        {
            String firstLine = lines[0];
            // Text needing more than one line shows the first line minus its last three characters
            // plus "...", e.g. "abcdefgh" then "...".
            displayText = (new StringBuffer()).append(firstLine.substring(0, firstLine.length() - 3)).append("...").toString();
        } else
        {
            displayText = shown;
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
            // Each scan restarts from the beginning after a replacement. A replacement never
            // creates a new "&lt;" because the '&' entities are decoded only afterwards.
            while((i = s.indexOf("&lt;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("<").append(s.substring(i + 4)).toString();
            while((i = s.indexOf("&gt;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append(">").append(s.substring(i + 4)).toString();
            while((i = s.indexOf("&apos;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("'").append(s.substring(i + 6)).toString();
            while((i = s.indexOf("&quot;")) != -1) 
                s = (new StringBuffer()).append(s.substring(0, i)).append("\"").append(s.substring(i + 6)).toString();
            // j moves past the '&' just produced, so "&amp;amp;" becomes "&amp;" and is not
            // decoded a second time.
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
                boolean special = false;
                char c = s.charAt(i);
                // The two switches share the same five characters: the first detects them and the
                // second picks the entity.
                switch(c)
                {
                case 60: // '<'
                case 62: // '>'
                case 38: // '&'
                case 39: // '\''
                case 34: // '"'
                    special = true;
                    break;
                }
                if(special)
                {
                    String entity = null;
                    switch(c)
                    {
                    case 60: // '<'
                        entity = "&lt;";
                        break;

                    case 62: // '>'
                        entity = "&gt;";
                        break;

                    case 38: // '&'
                        entity = "&amp;";
                        break;

                    case 39: // '\''
                        entity = "&apos;";
                        break;

                    case 34: // '"'
                        entity = "&quot;";
                        break;
                    }
                    String escaped = (new StringBuffer()).append(s.substring(0, i)).append(entity).toString();
                    // Text after the special character is appended only when that character was
                    // not the last.
                    if(i < s.length() - 1)
                        escaped = (new StringBuffer()).append(escaped).append(s.substring(i + 1)).toString();
                    s = escaped;
                    // i skips past the inserted entity, so its own '&' and ';' are not escaped
                    // again. "a<b" becomes "a&lt;b" and scanning resumes at 'b'.
                    i += entity.length() - 1;
                }
            }

        }
        return s;
    }

    public static String urlEncodePlus(String s)
    {
        // Only a leading '+' is encoded: "+4917" becomes "%2B4917", and any later '+' stays as it
        // is. null throws.
        if(s.startsWith("+"))
            s = (new StringBuffer()).append("%2B").append(s.substring(1)).toString();
        return s;
    }

    /**
     * Walks each "encoding=" segment (9 is that length). It keeps segments whose value starts with
     * prefix and that carry both width= and height=, and rebuilds each as
     * "encoding=prefix&width=W&height=H", dropping any other parameters. For example,
     * "encoding=jpeg&width=160&height=120&quality=80" becomes
     * "encoding=jpeg&width=160&height=120".
     */
    private static void collectEncodings(String s, Vector vector, String prefix)
    {
        int next = 0;
        do
        {
            int start = s.indexOf("encoding=", next);
            if(start == -1)
                return;
            next = s.indexOf("encoding=", start + 9);
            String value;
            if(next != -1)
                value = s.substring(start + 9, next).trim();
            else
                value = s.substring(start + 9).trim();
            if(value.startsWith(prefix))
            {
                int widthAt = value.indexOf("width=");
                int heightAt = value.indexOf("height=");
                if(widthAt != -1 && heightAt != -1)
                {
                    // readDigits stops at the first non-digit, so "width=160&height" gives "160".
                    String width = readDigits(value, widthAt + 6);
                    String height = readDigits(value, heightAt + 7);
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("encoding=").append(prefix).append("&width=").append(width).append("&height=").append(height);
                    vector.addElement(stringbuffer.toString());
                }
            }
        } while(next != -1);
    }

    /**
     * "a,,b" gives {"a", "", "b"}, a trailing separator gives a trailing "", and text with no
     * separator is returned as a one-element array holding s itself.
     */
    public static String[] splitString(String s, char separator)
    {
        char ac[] = s.toCharArray();
        int start = 0;
        ObjectList objectlist = null;
        for(int i = 0; i < ac.length; i++)
            if(ac[i] == separator)
            {
                if(objectlist == null)
                    objectlist = new ObjectList();
                objectlist.add(new String(ac, start, i - start));
                start = i + 1;
            }

        if(objectlist != null)
        {
            objectlist.add(new String(ac, start, ac.length - start));
            return (String[])objectlist.toArray(new String[objectlist.getSize()]);
        } else
        {
            return (new String[] {
                s
            });
        }
    }

    public static String readDigits(String s, int start)
    {
        StringBuffer stringbuffer = new StringBuffer();
        // The loop variable c is reassigned from the text on each pass, so the increment in the
        // header has no effect on the result. The loop stops at the first non-digit or at the end.
        // A start at or past the end gives "".
        for(char c = 0; start < s.length(); c++)
        {
            c = s.charAt(start);
            if(c < '0' || c > '9')
                break;
            start++;
            stringbuffer.append(c);
        }

        return stringbuffer.toString();
    }

    /**
     * Returns s unsplit when a width is not positive, when s fits with no '\n', or when s has at
     * most one character. With newlines, each paragraph is wrapped separately, and only the first
     * paragraph uses firstWidth.
     */
    public static String[] wrapTextLines(String s, Font font, int firstWidth, int width, boolean breakAtSpaces)
    {
        if(firstWidth > 0 && width > 0)
        {
            boolean hasNewline;
            if(s.indexOf('\n') != -1)
                hasNewline = true;
            else
                hasNewline = false;
            int textWidth = font.stringWidth(s);
            // Single-character text is returned as it is, even if it is wider than the line.
            if(textWidth <= firstWidth && !hasNewline || s.length() <= 1)
                return (new String[] {
                    s
                });
            ObjectList objectlist = new ObjectList();
            if(hasNewline)
            {
                int l = 0;
                char ac[] = s.toCharArray();
                for(int pos = 0; pos < ac.length; pos++)
                {
                    // A paragraph ends at each '\n' and at the last character, which is included
                    // in the final paragraph.
                    if(ac[pos] != '\n' && pos != ac.length - 1)
                        continue;
                    String paragraph;
                    if(pos == ac.length - 1)
                        paragraph = new String(ac, l, (pos + 1) - l);
                    else
                        paragraph = new String(ac, l, pos - l);
                    int paragraphWidth = font.stringWidth(paragraph);
                    // Paragraphs that fit are added whole. Wider ones are wrapped with the current
                    // first width, then nextWidth.
                    if(paragraphWidth > firstWidth)
                        wrapText(paragraph, font, paragraphWidth, firstWidth, width, objectlist, breakAtSpaces);
                    else
                        objectlist.add(paragraph);
                    // After the first paragraph, every paragraph uses width for all of its lines.
                    firstWidth = width;
                    l = pos + 1;
                }

            } else
            {
                wrapText(s, font, textWidth, firstWidth, width, objectlist, breakAtSpaces);
            }
            return (String[])objectlist.toArray(new String[objectlist.getSize()]);
        } else
        {
            return (new String[] {
                s
            });
        }
    }

    /**
     * i is the width limit. Too-wide text keeps the first line that fits in i minus the width of
     * "..." and then gets "..." appended, so the result stays within i.
     */
    public static String ellipsize(Font font, int i, String s)
    {
        if(font.stringWidth(s) > i)
        {
            int dotsWidth = font.stringWidth("...");
            String as[] = wrapTextLines(s, font, i - dotsWidth, i - dotsWidth, false);
            StringBuffer stringbuffer = new StringBuffer();
            s = as[0];
            stringbuffer.append(s).append("...");
            s = stringbuffer.toString();
        }
        return s;
    }

    public String resolveName()
    {
        String jid = address;
        // A bare user name gets "@" and the application's domain appended before the lookup.
        if(jid.indexOf("@") == -1)
            jid = (new StringBuffer()).append(jid).append("@").append(MainApp.getDomain()).toString();
        Account account = MainApp.getInstance().findAccount(jid);
        // Without a known account the raw address is shown.
        if(account == null)
            return address;
        else
            return account.displayName;
    }

    public String getDescription()
    {
        String description = "";
        // The contact prefix is added only when a non-blank name was found.
        if(address != null && !address.equals(""))
        {
            description = resolveName();
            if(!isBlank(description))
                description = (new StringBuffer()).append(MainApp.getText(Strings.CONTACT_PREFIX)).append(" ").append(description).toString();
        }
        // For voice-message records the description adds a second line: leftX followed by " s - "
        // and then detail.
        if(timeText != null && timeText.equals("voicemessage"))
            return (new StringBuffer()).append(description).append("\n").append(leftX).append(" s - ").append(detail).toString();
        else
            return description;
    }

    /**
     * separator is removed along with item: after it normally, before it when item ends list. With
     * "," and "a,b,c" minus "b" the result is "a,c"; from "b,c" it is "c"; from "a,b" it is "a".
     * list equal to item gives "". Only the first occurrence is removed.
     */
    public static String removeSubstring(String separator, String list, String item)
    {
        int at = list.indexOf(item);
        if(at != -1)
        {
            if(list.length() != item.length())
            {
                if(at != 0)
                {
                    if(at != list.length() - item.length())
                        return (new StringBuffer()).append(list.substring(0, at)).append(list.substring(at + item.length() + separator.length())).toString();
                    else
                        return list.substring(0, list.length() - item.length() - separator.length());
                } else
                {
                    return list.substring(item.length() + separator.length());
                }
            } else
            {
                return "";
            }
        } else
        {
            return list;
        }
    }

    public static String formatSeconds(long millis)
    {
        // Integer division truncates: 1999 ms gives "1" and 999 ms gives "0".
        int seconds = (int)(millis / 1000L);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(seconds);
        return stringbuffer.toString();
    }

    /**
     * Returns the capability lines of the bundled "/device.txt", trimmed and with blank lines
     * dropped, adding default left and right soft-key codes when the file lacks them. When the
     * file is missing, unreadable or empty, the six built-in defaults are returned.
     */
    public String[] loadDeviceCapabilities()
    {
        Vector defaults = new Vector();
        defaults.addElement("Other");
        defaults.insertElementAt("Cldc11Midp2LargeMmapiPdaapi", defaults.size());
        defaults.insertElementAt("en_US", defaults.size());
        defaults.insertElementAt("LSK:-6", defaults.size());
        defaults.insertElementAt("RSK:-7", defaults.size());
        defaults.insertElementAt("PlatformRequestSupported:true", defaults.size());
        StringBuffer stringbuffer = null;
        try
        {
            InputStream inputstream = Nimbuzz.getResourceStream("/device.txt");
            if(inputstream == null)
                throw new Exception((new StringBuffer()).append("/device.txt").append(" does Not Exist").toString());
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
            stringbuffer = new StringBuffer();
            int c;
            // The file is read one character at a time as UTF-8. An error partway through keeps
            // the characters already read.
            while((c = inputstreamreader.read()) > -1) 
                stringbuffer.append((char)c);
            inputstreamreader.close();
        }
        catch(Exception exception) { }
        String content;
        if(stringbuffer == null)
            content = null;
        else
            content = stringbuffer.toString();
        boolean hasRightSoftKey = false;
        boolean hasLeftSoftKey = false;
        Vector lines = new Vector();
        if(content != null)
        {
            int j = 0;
            // Each '\n'-terminated line is handled here. The text after the last newline is
            // handled separately below.
            for(int k = content.indexOf('\n'); k != -1; k = content.indexOf('\n', j))
            {
                String line = content.substring(j, k).trim();
                j = k + 1;
                if(!isBlank(line))
                {
                    // A line counts as a soft-key entry only by its "LSK:" or "RSK:" prefix. The
                    // value after it is not checked.
                    if(line.startsWith("LSK:"))
                        hasLeftSoftKey = true;
                    else
                    if(line.startsWith("RSK:"))
                        hasRightSoftKey = true;
                    addToList(lines, line);
                }
            }

            String lastLine = content.substring(j).trim();
            if(!isBlank(lastLine))
            {
                if(lastLine.startsWith("LSK:"))
                    hasLeftSoftKey = true;
                else
                if(lastLine.startsWith("RSK:"))
                    hasRightSoftKey = true;
                addToList(lines, lastLine);
            }
        }
        // Soft-key defaults are added only to a non-empty file list. An empty list falls back to
        // the full defaults.
        if(lines.size() > 0)
        {
            if(!hasLeftSoftKey)
                lines.insertElementAt("LSK:-6", lines.size());
            if(!hasRightSoftKey)
                lines.insertElementAt("RSK:-7", lines.size());
            String result[] = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } else
        {
            String fallback[] = new String[defaults.size()];
            defaults.copyInto(fallback);
            return fallback;
        }
    }

    private void addToList(Vector list, String entry)
    {
        // Both branches append at the end of the list.
        if(list.size() == 0)
        {
            list.addElement(entry);
        } else
        {
            list.insertElementAt(entry, list.size());
        }
    }

    public void setVolume(int level)
    {
        if(player != null)
        {
            // The level is passed to the player's VolumeControl, which uses a 0..100 scale. A
            // player without the control is left as it is.
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if(volume != null)
                volume.setLevel(level);
        }
    }

    /**
     * The 12 month names are loaded once; index must be 0..11.
     */
    public static String getMonthName(int index)
    {
        if(monthNames == null)
        {
            monthNames = new String[12];
            monthNames[0] = MainApp.getText(Strings.MONTH_JAN);
            monthNames[1] = MainApp.getText(Strings.MONTH_FEB);
            monthNames[2] = MainApp.getText(Strings.MONTH_MAR);
            monthNames[3] = MainApp.getText(Strings.MONTH_APR);
            monthNames[4] = MainApp.getText(Strings.MONTH_MAY);
            monthNames[5] = MainApp.getText(Strings.MONTH_JUN);
            monthNames[6] = MainApp.getText(Strings.MONTH_JUL);
            monthNames[7] = MainApp.getText(Strings.MONTH_AUG);
            monthNames[8] = MainApp.getText(Strings.MONTH_SEP);
            monthNames[9] = MainApp.getText(Strings.MONTH_OCT);
            monthNames[10] = MainApp.getText(Strings.MONTH_NOV);
            monthNames[11] = MainApp.getText(Strings.MONTH_DEC);
        }
        return monthNames[index];
    }

    /**
     * Field mapping for the copy: detail becomes sender, sender becomes address, the sender's note
     * (subtitle) becomes text and top is kept in charIndex. For kind 7, the timestamp moves into leftX and the
     * text plus time into detail.
     */
    public static MessageItem cloneItem(MessageItem item)
    {
        // The copy's displayText is set to null, which sets it apart from items built by the
        // record constructors.
        MessageItem copy = new MessageItem(false, false, false);
        copy.text = item.subtitle;
        copy.displayText = null;
        copy.sender = item.detail;
        copy.address = item.sender;
        copy.charIndex = item.top;
        copy.timestamp = item.timestamp;
        if(item.kind == 7)
        {
            // The long timestamp is narrowed to int for leftX. getDescription prints leftX as
            // seconds.
            copy.leftX = (int)item.timestamp;
            StringBuffer detailText = new StringBuffer();
            detailText.append(item.text).append(" ").append(item.timeText);
            copy.detail = detailText.toString();
        }
        return copy;
    }

    // Newest entries first
    public static Vector sortByDate(Vector items)
    {
        int size = 0;
        if(items != null)
            size = items.size();
        if(items != null && size > 0)
        {
            // Insertion sort, newest first: each item goes before the first entry that is not
            // newer than it. Example: items dated 01-01-2010, 03-01-2010 and 02-01-2010 end up as
            // 03, 02, 01.
            Vector sorted = new Vector(size);
            Enumeration enumeration = items.elements();
            for(int j = 0; j < size; j++)
            {
                MessageItem item = (MessageItem)enumeration.nextElement();
                if(sorted.size() != 0)
                {
                    int k = sorted.size();
                    boolean inserted = false;
                    for(int l = 0; l < k; l++)
                    {
                        MessageItem other = (MessageItem)sorted.elementAt(l);
                        // Both items are re-parsed on every comparison.
                        int fields[] = parseDateTime(item.text, item.timeText);
                        int otherFields[] = parseDateTime(other.text, other.timeText);
                        int order;
                        if(fields != null && otherFields != null)
                        {
                            // Fields are compared year, month, day, hour, minute.
                            if(fields[2] < otherFields[2])
                                order = -1;
                            else
                            if(fields[2] > otherFields[2])
                                order = 1;
                            else
                            if(fields[1] < otherFields[1])
                                order = -1;
                            else
                            if(fields[1] > otherFields[1])
                                order = 1;
                            else
                            if(fields[0] < otherFields[0])
                                order = -1;
                            else
                            if(fields[0] > otherFields[0])
                                order = 1;
                            else
                            if(fields[3] < otherFields[3])
                                order = -1;
                            else
                            if(fields[3] > otherFields[3])
                                order = 1;
                            else
                            if(fields[4] < otherFields[4])
                                order = -1;
                            else
                            if(fields[4] > otherFields[4])
                                order = 1;
                            else
                                order = 0;
                        } else
                        {
                            // An item whose date does not parse compares as equal and so goes in
                            // front of the entry it meets first.
                            order = 0;
                        }
                        // Ties insert the later item first, so items with equal times come out in
                        // reverse input order.
                        if(order >= 0)
                        {
                            sorted.insertElementAt(item, l);
                            inserted = true;
                            break;
                        }
                    }

                    if(!inserted)
                        sorted.addElement(item);
                } else
                {
                    sorted.addElement(item);
                }
            }

            return sorted;
        } else
        {
            // null or empty input gives null, not an empty vector.
            return null;
        }
    }

    // Converts a "yyyy-mm-ddThh:mm..." UTC timestamp to local "dd-mm-yyyy" and "hh:mm"
    public static String[] parseTimestamp(String s)
    {
        String as[] = new String[2];
        try
        {
            String year = s.substring(0, 4);
            String month = s.substring(5, 7);
            String day = s.substring(8, 10);
            String hour = s.substring(11, 13);
            String minute = s.substring(14, 16);
            String parts[] = {
                day, month, year, hour, minute
            };
            int i = Integer.parseInt(parts[0]);
            int j = Integer.parseInt(parts[1]) - 1;
            int k = Integer.parseInt(parts[2]);
            int l = Integer.parseInt(parts[3]);
            int i1 = Integer.parseInt(parts[4]);
            Calendar calendar = Calendar.getInstance();
            // Seconds and milliseconds keep the current values, so only day, month, year, hour and
            // minute come from the stamp.
            calendar.set(Calendar.DAY_OF_MONTH, i);
            calendar.set(Calendar.MONTH, j);
            calendar.set(Calendar.YEAR, k);
            calendar.set(Calendar.HOUR_OF_DAY, l);
            calendar.set(Calendar.MINUTE, i1);
            // Adding the raw zone offset turns the UTC time into local standard time. Example:
            // "2010-03-05T14:07..." in a zone at UTC+1 with no summer time gives 15:07.
            long localTime = calendar.getTime().getTime() + TimeZone.getDefault().getRawOffset();
            // 0x36ee80 ms is 3,600,000 ms, one hour, added only when daylight saving time is in effect on that date.
            if(TimeZone.getDefault().getOffset(1, k, j, i, calendar.get(Calendar.DAY_OF_WEEK), (l * 60 + i1) * 60000) != TimeZone.getDefault().getRawOffset())
                localTime += 0x36ee80L;
            // Reading the fields back from the shifted instant lets the date roll over, e.g. 23:30
            // UTC at UTC+1 becomes 00:30 on the next day.
            calendar.setTime(new Date(localTime));
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int monthNumber = calendar.get(Calendar.MONTH) + 1;
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minuteOfHour = calendar.get(Calendar.MINUTE);
            String localDay = (new StringBuffer()).append(dayOfMonth).toString();
            if(dayOfMonth < 10)
                localDay = (new StringBuffer()).append("0").append(localDay).toString();
            String localMonth = (new StringBuffer()).append(monthNumber).toString();
            if(monthNumber < 10)
                localMonth = (new StringBuffer()).append("0").append(localMonth).toString();
            String localHour = (new StringBuffer()).append(hourOfDay).toString();
            if(hourOfDay < 10)
                localHour = (new StringBuffer()).append("0").append(localHour).toString();
            String localMinute = (new StringBuffer()).append(minuteOfHour).toString();
            if(minuteOfHour < 10)
                localMinute = (new StringBuffer()).append("0").append(localMinute).toString();
            as[0] = (new StringBuffer()).append(localDay).append("-").append(localMonth).append("-").append(calendar.get(Calendar.YEAR)).toString();
            as[1] = (new StringBuffer()).append(localHour).append(":").append(localMinute).toString();
            return as;
        }
        catch(Exception exception)
        {
            // On failure, the stamp's own fields are shown unconverted. A stamp shorter than 16
            // characters throws from here out of the method.
            String fallbackYear = s.substring(0, 4);
            String fallbackMonth = s.substring(5, 7);
            String fallbackDay = s.substring(8, 10);
            as[0] = (new StringBuffer()).append(fallbackDay).append("-").append(fallbackMonth).append("-").append(fallbackYear).toString();
            String fallbackHour = s.substring(11, 13);
            String fallbackMinute = s.substring(14, 16);
            as[1] = (new StringBuffer()).append(fallbackHour).append(":").append(fallbackMinute).toString();
            return as;
        }
    }

    public boolean isEditable()
    {
        boolean editable;
        // kind 5 is set by wrapContacts, so contacts wrapped as items report that they are not
        // editable.
        if(kind == 5)
            editable = false;
        else
            editable = true;
        return editable;
    }

    /**
     * Measures a row before drawRow. For text rows, maxChars becomes the row height (lines times
     * lineHeight), and kind the width of the icon plus the first line. For separators, maxChars
     * becomes a small odd height.
     */
    public void layout(Font rowFont, int width)
    {
        if(layoutMode == 1)
        {
            if(displayText != null)
            {
                int j = 0;
                boolean hasIcon = false;
                int iconWidth = 0;
                int iconHeight = 0;
                if(icon != null)
                {
                    iconHeight = icon.getHeight();
                    iconWidth = icon.getWidth();
                    hasIcon = true;
                    if(iconWidth > 0)
                    {
                        iconWidth += 6;
                        j = 4;
                    }
                }
                // A line is the taller of icon+4 and font+2, then rounded up to even. A 15 px font
                // with no icon gives 17, rounded to 18.
                if(hasIcon && iconHeight > rowFont.getHeight())
                    lineHeight = iconHeight + 4;
                else
                    lineHeight = rowFont.getHeight() + 2;
                if(lineHeight % 2 != 0)
                    lineHeight++;
                // The text width leaves room for the icon plus 6, a further 4 when there is an
                // icon, and 12 px of padding. A 200 px row with no icon gives 188.
                int textWidth = width - iconWidth - j - 12;
                // Labels wrap at spaces, with every line the same width.
                wrappedLines = wrapTextLines(displayText, rowFont, textWidth, textWidth, true);
                if(wrappedLines == null)
                {
                    maxChars = lineHeight;
                    return;
                }
                maxChars = wrappedLines.length * lineHeight;
                kind = iconWidth + rowFont.stringWidth(wrappedLines[0]);
                if(composing)
                {
                    // Submenu rows fix the arrow's height (leftX 9) and its width reserve
                    // (iconOffset 6). drawRow reads both, and the reserve is added to the content
                    // width.
                    leftX = 9;
                    iconOffset = 6;
                    kind += iconOffset;
                }
            }
        } else
        {
            // The separator height is a quarter of the font height, made odd: 16 px gives 4,
            // lowered to 3. 15 px gives 3, which stays.
            maxChars = rowFont.getHeight() / 4;
            if(maxChars % 2 == 0)
            {
                maxChars--;
                return;
            }
        }
    }

    /**
     * Letters per phone key, indexed by digit. Each entry ends with the digit itself, so cycling a
     * key also reaches the number.
     */
    private static final String multiTapKeys[];
    public static final Font boldFont;
    public static final Font defaultFont;
    public static final Font smallBoldFont;
    public static final Font smallFont;
    public static final Font largeBoldFont;
    public static final Font largeFont;
    /**
     * Gradient caches shared by all items. Each is rebuilt when a different size is requested.
     */
    private static int orangeGradient[];
    /**
     * One player for the whole application. loadPlayer replaces it and releasePlayer closes it,
     * whichever instance calls them.
     */
    private static Player player;
    private static String monthNames[];
    /**
     * Set by startPlayback and cleared only by playerUpdate on a terminal player event.
     */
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
    /**
     * 32 holds until a constructor picks 32, 20 or 16 from the screen size.
     */
    public static int throbberWidth = 32;
    /**
     * One text line of the default font; its height is the step a list screen scrolls by.
     */
    public static Image lineImage;
    /**
     * Server id of a call log entry, matched against the stored entries to skip known ones.
     */
    public String entryId;
    /**
     * Counters of the stored client record (MainApp.getTrafficStats): bytes sent and
     * received.
     */
    public int sentBytes;
    /**
     * The received counterpart of sentBytes, from the same stored record.
     */
    public int receivedBytes;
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
    /**
     * Shared flag: on menu rows it asks for the submenu arrow, on records it holds the
     * constructor's flag, and on search boxes it marks an active multi-tap session.
     */
    public boolean composing;
    /**
     * Holds the creation time, a file size in bytes, or, on a search box, the time of the previous
     * key press, depending on the constructor.
     */
    public long timestamp;
    /**
     * Holds a record type (5 for wrapped contacts, and 7 is tested by cloneItem), a row's content
     * width after layout(), or the panel height on a search box.
     */
    public int kind;
    public String wrappedLines[];
    public String sender;
    public boolean editing;
    public int textOffset;
    public long lastKeyTime;
    public String displayText;
    /**
     * Holds a record's int id, a row's bottom y after drawRow, or the footer height on a search
     * box.
     */
    public int top;
    public String text;
    public int lineHeight;
    public String detail;
    /**
     * Holds a row's top y after drawRow, or the position in the current key's letter cycle while
     * composing.
     */
    public int charIndex;
    public String address;
    public int boxHeight;
    public String subtitle;
    public String timeText;
    /**
     * Holds the row height after layout(), or the maximum text length on a search box.
     */
    public int maxChars;
    /**
     * Selects text rows (1) or separators (2) for list items. On a search box, initMetrics
     * overwrites it with the font baseline.
     */
    public int layoutMode;
    public int iconOffset;
    public int boxWidth;
    /**
     * The panel's x on a search box, the arrow height on submenu rows, or the voice-message length
     * on copies from cloneItem.
     */
    public int leftX;
    /**
     * Holds the item id on menu rows, or the last key code on a search box, with -1 meaning none
     * yet.
     */
    public int lastKey;
    /**
     * The y of the search panel's top edge, set by initMetrics.
     */
    public int topY;

    static 
    {
        defaultFont = Font.getDefaultFont();
        // Style 1 is Font.STYLE_BOLD, and sizes 8 and 16 are Font.SIZE_SMALL and Font.SIZE_LARGE.
        // The six fonts keep the default face so that getBaselineFor can tell them apart by
        // identity.
        boldFont = Font.getFont(defaultFont.getFace(), 1, defaultFont.getSize());
        smallFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 8);
        smallBoldFont = Font.getFont(defaultFont.getFace(), 1, 8);
        largeFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), 16);
        largeBoldFont = Font.getFont(defaultFont.getFace(), 1, 16);
        orangeGradient = null;
        darkGradient = null;
        greyGradient = null;
        highlightGradient = null;
        // The platform's own baselines are the defaults. The one-boolean constructor replaces them
        // on its matching platform.
        defaultBaseline = defaultFont.getBaselinePosition();
        boldBaseline = boldFont.getBaselinePosition();
        smallBaseline = smallFont.getBaselinePosition();
        smallBoldBaseline = smallBoldFont.getBaselinePosition();
        largeBaseline = largeFont.getBaselinePosition();
        largeBoldBaseline = largeBoldFont.getBaselinePosition();
        multiTapKeys = (new String[] {
            "0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
        });
        // The image is one pixel wide and exactly one default-font line high.
        lineImage = Image.createImage(1, defaultFont.getHeight());
    }
}
