/*
 * A full-screen orange status overlay shown while the app connects, with a title beside an
 * animated throbber, a wrapped message and soft-key labels in a bottom bar. setState picks the
 * texts for a state code, taking the message from the first stored notice where one exists, and
 * rewraps it into messageLines. paint draws it all and starts a ThrobberThread whenever the
 * overlay is active and has none, and setActive(false) halts and drops that thread. In state 3 the
 * left soft key restarts the connection through app.reconnect, and the right soft key quits in any
 * state.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageOverlay extends MainCanvas {
    /**
     * While true, paint keeps a throbber thread running and draws the current throbber frame next
     * to the title.
     */
    private boolean active;
    private Font font;
    private String title = null;
    /**
     * Created lazily in paint. setActive(false) halts it and clears the reference so that a later
     * paint can start a fresh one.
     */
    private ThrobberThread throbber;
    private Image splash;
    private int fontSize;
    private Image[] throbberFrames;
    private String[] messageLines;
    private String message = null;
    private int bottomBarHeight;
    private String rightText;
    private int bottomTextOffset;
    private String leftText;
    /**
     * Index into throbberFrames, read and written from outside through the static getFrame and
     * setFrame.
     */
    private int frame;
    private int throbberHeight;
    private int throbberY;
    private int titleY;
    /**
     * State code chosen through setState. Only state 3 responds to the left soft key.
     */
    private int state;

    public void dismiss() {
        setActive(false);
    }

    /**
     * These static accessors give other classes read access to the overlay's app, state and frame.
     */
    public static MainApp getApp(MessageOverlay overlay) {
        return overlay.app;
    }

    public static int getState(MessageOverlay overlay) {
        return overlay.state;
    }

    public static int getFrame(MessageOverlay overlay) {
        return overlay.frame;
    }

    /**
     * Returns the index it stored, so the caller can assign and use it in one expression.
     */
    public static int setFrame(MessageOverlay overlay, int index) {
        overlay.frame = index;
        return index;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active && throbber != null) {
            throbber.halt();
            throbber = null;
        }
    }
    
    public void keyPressed(int keyCode) {
        int gameAction;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and such keys are treated as game action 0.
            gameAction = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            gameAction = 0;
        }
        
        if (keyCode == MainApp.lskCode || ListScreen2.isSoftKey(keyCode, gameAction, true)) {
            switch (state) {
            case 3:
                // Turning the overlay off halts the old throbber thread and clears it, and setting
                // active back directly lets the next paint start a new thread from frame 0.
                setActive(false);
                active = true;
                frame = 0;
                setState(2);
                repaint();

                // The repaint is requested before reconnecting so that the state 2 texts are
                // queued for display first.
                super.app.reconnect();
                return;
            }
        } else if (keyCode == MainApp.rskCode || ListScreen2.isSoftKey(keyCode, gameAction, false)) {
            // The right soft key quits whatever the state is.
            Nimbuzz.quit();
        }
    }

    public void paint(Graphics graphics) {
        if (active && throbber == null) {
            throbber = new ThrobberThread(this);
            throbber.start();
        }

        graphics.setColor(0xFF6600);
        graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        
        if (splash != null) {
            // Anchor 3 is HCENTER|VCENTER, so the splash image is centred on the screen.
            graphics.drawImage(splash, super.app.getScreenWidth() / 2, super.app.getScreenHeight() / 2, 3);
        }

        if (title != null) {
            String shownTitle = MessageItem.ellipsize(font, super.app.getScreenWidth(), title);
            int titleWidth = font.stringWidth(shownTitle);
            
            int titleX;
            // frame is the throbber frame index and must stay within 0..5. The
            // throbber and title are centred as one block; with width 240, title 100 and
            // throbberWidth 20, throbberX = (240 - 121) / 2 = 59 and titleX = 80.
            if (throbberFrames[frame] != null && active) {
                int throbberX = (super.app.getScreenWidth() - (titleWidth + MessageItem.throbberWidth + 1)) / 2;
                // Anchor 20 is TOP|LEFT, so throbberY and titleY are top edges worked out in the
                // constructor.
                graphics.drawImage(throbberFrames[frame], throbberX, throbberY, 20);
                titleX = throbberX + MessageItem.throbberWidth + 1;
            } else {
                titleX = (super.app.getScreenWidth() - titleWidth) / 2;
            }

            graphics.setColor(0xFFFFFF);
            graphics.setFont(font);
            graphics.drawString(shownTitle, titleX, titleY, 20);
        }
        
        // Draws message lines down to the bottom bar; the last visible one is ellipsized
        if (message != null && messageLines != null) {
            int bottomLimit = super.app.getScreenHeight() - bottomBarHeight;
            // Message lines start two thirds of the way down the screen.
            int lineY = 2 * (super.app.getScreenHeight() / 3);
            int centerX = super.app.getScreenWidth() / 2;
            int lineHeight = font.getHeight();
            
            for (int line = 0; line < messageLines.length; ++line) {
                String lineText = messageLines[line];
                // Example: with height 320, a 20-pixel bar and 16-pixel lines, bottomLimit is 300
                // and lines start at 212. The line at 284 hits the limit, so if more lines follow
                // it is drawn with "..." and the loop stops, and if it is the last line the loop
                // just ends after drawing it.
                if (lineY + lineHeight >= bottomLimit) {
                    if (line < messageLines.length - 1) {
                        // Anchor 17 is TOP|HCENTER, so each line is centred on centerX.
                        graphics.drawString(MessageItem.ellipsize(font, super.app.getScreenWidth() - 4, messageLines[line] + "..."), centerX, lineY, 17);
                        lineY += lineHeight;
                        break;
                    }
                    line = messageLines.length;
                }
                
                graphics.drawString(lineText, centerX, lineY, 17);
                lineY += lineHeight;
            }
        }
        
        if (rightText != null) {
            // Anchor 0x48 is RIGHT|BOTTOM and 4|0x40 is LEFT|BOTTOM, so both labels share the
            // baseline set by bottomTextOffset inside the bottom bar.
            graphics.drawString(rightText, super.app.getScreenWidth() - 3, super.app.getScreenHeight() - bottomBarHeight + bottomTextOffset + 1, 0x48);
        }

        if (leftText != null) {
            graphics.drawString(leftText, 3, super.app.getScreenHeight() - bottomBarHeight + bottomTextOffset + 1, 4 | 0x40);
        }
    }
    
    public void setState(int newState) {
        state = newState;
        MessageStore.getNotices();
        
        switch (state) {
        case 3:
            title = MainApp.getText(Strings.RETRY_TITLE);
            message = MainApp.getText(Strings.RETRY_MESSAGE);
            // The retry state stops the throbber. Its left label is the key that keyPressed turns
            // into a reconnect.
            setActive(false);
            leftText = MainApp.getText(Strings.RETRY_LEFT_LABEL);
            rightText = MainApp.getText(Strings.RETRY_RIGHT_LABEL);
            break;
        case 1: {
            title = MainApp.getText(Strings.STATE1_TITLE);
            // States 1 and 2 show no message when there is no notice, while states 4 and 5 fall
            // back to a default text. Codes with no case here keep their previous texts.
            message = null;
            Vector notices = MessageStore.getNotices();
            if (notices != null && notices.size() > 0) {
                message = ((MessageItem) notices.firstElement()).text;
            }
            leftText = null;
            rightText = MainApp.getText(Strings.OVERLAY_RIGHT_LABEL);
            break;
        }
        case 2: {
            title = MainApp.getText(Strings.STATE2_TITLE);
            message = null;
            Vector notices = MessageStore.getNotices();
            if (notices != null && notices.size() > 0) {
                message = ((MessageItem) notices.firstElement()).text;
            }
            leftText = null;
            rightText = MainApp.getText(Strings.OVERLAY_RIGHT_LABEL);
            break;
        }
        case 4: {
            title = MainApp.getText(Strings.STATE4_TITLE);
            Vector notices = MessageStore.getNotices();
            if (notices != null && notices.size() > 0) {
                message = ((MessageItem) notices.firstElement()).text;
            } else {
                message = MainApp.getText(Strings.STATE4_DEFAULT_MESSAGE);
            }
            leftText = null;
            rightText = MainApp.getText(Strings.OVERLAY_RIGHT_LABEL);
            break;
        }
        case 5: {
            title = MainApp.getText(Strings.STATE5_TITLE);
            Vector notices = MessageStore.getNotices();
            if (notices != null && notices.size() > 0) {
                message = ((MessageItem) notices.firstElement()).text;
            } else {
                message = MainApp.getText(Strings.STATE5_DEFAULT_MESSAGE);
            }
            leftText = null;
            rightText = MainApp.getText(Strings.OVERLAY_RIGHT_LABEL);
            break;
        }
        }
        
        // Wrap width is the screen width less 12, e.g. 240 gives 228. A null message keeps the
        // previous messageLines, but paint skips them.
        if (message != null) {
            int screenWidth = super.getScreenWidth();
            int wrapWidth = screenWidth - 5 - 1;
            messageLines = MessageItem.wrapTextLines(message, font, wrapWidth - 6, wrapWidth - 6, true);
        }
    }

    /**
     * Sets up fonts, bar metrics and throbber frames, then enters state 2.
     */
    public MessageOverlay(MainApp controller) {
        super(controller);
        active = true;
        font = null;
        messageLines = null;
        rightText = MainApp.getText(Strings.OVERLAY_RIGHT_LABEL);
        leftText = null;
        throbberFrames = new Image[6];
        frame = 0;
        fontSize = 0;
        bottomBarHeight = 0;
        bottomTextOffset = 0;
        throbberHeight = 0;
        throbberY = 0;
        titleY = 0;
        splash = null;
        state = 0;
        // The font must be set before setState(2) because setState wraps the message with it. The
        // bold font used for that first wrap is then replaced by the plain one.
        font = MessageItem.getBoldFont(MessageItem.getListFontSize());
        setState(2);
        fontSize = MessageItem.getListFontSize();
        int iconHeight = 0;
        font = MessageItem.getPlainFont(fontSize);

        // The bar is the font height plus 2, raised to the icon height plus 4 if the notification
        // icon is taller. A 16-pixel font gives 18, and a 20-pixel icon raises it to 24.
        bottomBarHeight = font.getHeight() + 2;
        
        Image icon = super.app.getResources().loadIcon("notificationmessage");
        if (icon != null) {
            iconHeight = icon.getHeight();
            
            if (iconHeight + 4 > bottomBarHeight) {
                bottomBarHeight = iconHeight + 4;
            }
        }

        bottomTextOffset = MessageItem.getBaselineFor(font);
        
        if (iconHeight > 0 && bottomBarHeight == iconHeight + 4) {
            // When the icon set the height, the text is pushed down by half the spare space. With
            // a 24-pixel bar and a 16-pixel font that is 4 pixels.
            bottomTextOffset += (bottomBarHeight - font.getHeight()) / 2;
        }

        // Any exception while loading the frames leaves the affected entries null. paint then
        // centres the title alone whenever the current frame is null.
        try {
            if (throbberFrames != null) {
                throbberFrames[0] = super.app.getResources().loadIcon("throbber-1");
                throbberFrames[1] = super.app.getResources().loadIcon("throbber-2");
                throbberFrames[2] = super.app.getResources().loadIcon("throbber-3");
                throbberFrames[3] = super.app.getResources().loadIcon("throbber-4");
                throbberFrames[4] = super.app.getResources().loadIcon("throbber-5");
                throbberFrames[5] = super.app.getResources().loadIcon("throbber-6");
            }
            
            if (throbberFrames != null && throbberFrames[0] != null) {
                throbberHeight = throbberFrames[0].getHeight();
                titleY = 2;
                throbberY = 2;

                // Whichever of title and throbber is shorter is centred against the taller one. A
                // 20-pixel throbber and a 16-pixel font give titleY 4 and throbberY 2.
                if (font.getHeight() <= throbberHeight) {
                    titleY = throbberY + (throbberHeight - font.getHeight()) / 2;
                } else {
                    throbberY = titleY + (font.getHeight() - throbberHeight) / 2;
                }
            }
        } catch (Exception e) {
        }

        try {
            // If loading fails, splash stays null and paint skips it.
            splash = super.app.getResources().loadIcon("splash");
        } catch (Exception e) {
        }
    }
}
