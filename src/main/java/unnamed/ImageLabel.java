/*
 * Paints an image at its anchor, optionally followed by a black caption, as a row element that
 * never takes focus and ignores key presses. The second constructor makes the caption font at
 * least the default and raises the stored height to the font height when the font is taller than
 * the image. When centred at the exact middle of the screen, painting moves both the image and the
 * caption left by half the bar span.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays an image with an optional text label beside it.
 */
public class ImageLabel extends ConnectTask {
    private Image image;
    private String caption;
    private int imageHeight;

    private Font font;
    private int captionBaseline;

    public ImageLabel(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Image image) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        this.image = image;
        this.imageHeight = image.getHeight();
    }

    public ImageLabel(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Image image, String caption, Font f) {
        this(x, anchor, padTop, padLeft, padRight, padBottom, owner, image);
        this.caption = caption;
        if (f == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = f;
        }

        captionBaseline = MessageItem.getBaselineFor(font);
        // The row has to fit the caption too, so the taller of the image and the font is kept.
        if (font.getHeight() > imageHeight) {
            imageHeight = font.getHeight();
        }
    }

    public boolean handleKey(int x, int y) {
        // none of the elements are clickable
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    public void paint(Graphics graphics) {
        int offset = 0;
        // These anchors are HCENTER combined with TOP, BASELINE, BOTTOM or VCENTER; only a
        // horizontally centred image whose x is exactly half the screen width gets shifted.
        if ((anchor == 17 || anchor == 65 || anchor == 33 || anchor == 3) && app != null && screenX == app.getScreenWidth() / 2) {
            int barSize = ListScreen2.getBarSpan();
            // An odd span is rounded up before halving, so a span of 5 gives an offset of 3 and a
            // span of 4 gives 2.
            if (barSize % 2 != 0) {
                barSize++;
            }
            offset = barSize / 2;
        }

        if (image != null) {
            graphics.drawImage(image, screenX - offset, rowTop + padTop, anchor);
            if (caption != null) {
                graphics.setColor(0x000000);
                graphics.setFont(font);
                // Anchor 68 is LEFT|BASELINE: the caption starts 4 pixels past screenX plus the
                // image width and sits one pixel below the font baseline.
                graphics.drawString(caption, screenX + image.getWidth() + 4 - offset, rowTop + padTop + captionBaseline + 1, 68);
            }
        }
    }

    public int getHeight() {
        return imageHeight + padTop + width;
    }
}
