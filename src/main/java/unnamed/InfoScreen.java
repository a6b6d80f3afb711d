/*
 * A multi-purpose dialog screen whose integer mode, set at construction, decides everything it
 * does. initContent builds the mode's widgets: a MessageBox, sometimes with a SegmentBar progress
 * bar, or check items for the connection choice and the call prompt. It then sets the soft-key
 * labels and may start a Timer that runs a ConnectTimeoutTask. The key handlers (onLeftSoftKey,
 * onCancel, onFire, onItemChosen) switch on the same mode to save settings, open other screens
 * through context, quit, or report the mode to the ScreenCallback listener. As a ProgressListener
 * it passes progress to the dialog, but only in the transfer and playback modes. The constructor
 * must run first, then initContent, before any handler that reads the check items.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds on ListScreen2 for the item list, the soft keys and the scroll bar. It overrides the
 * scroll math so that, once a non-empty dialog exists, the scroll bar follows the dialog's text
 * instead of the list.
 */
public class InfoScreen extends  ListScreen2 implements ProgressListener
{

    /**
     * Set by the constructor. The only later change is in onCancel, which turns mode 32 into mode
     * 39.
     */
    private int mode;

    /**
     * These widgets are static, so every InfoScreen shares them and the one built last by
     * initContent wins. rememberBox and the three buttons are created only for modes 8, 9 and 10, and
     * doNotAskBox only for modes 36 and 37. Code that reads them must run in a matching mode,
     * after initContent.
     */
    private static CheckItem rememberBox;
    private static CheckItem doNotAskBox;
    private static CheckItem socketButton;
    private static CheckItem httpButton;
    private static CheckItem offlineButton;

    /**
     * Public, so other code can read or replace it directly. The constructors and setText turn
     * null into "". Most MessageBox modes show it as their text, and modes 4 to 6 append it below
     * the request line.
     */
    public String message;
    /**
     * initContent sets it to titleDefault when it is still null. Modes 1, 16 and 38 replace that
     * default with titleInfo or titleWarning. The default branch of initContent uses it, cut to
     * the screen width, as the dialog's button label.
     */
    private String dialogTitle;
    /**
     * Read only by modes 1, 16 and 38. When it is non-null it replaces message with a multi-line
     * MessageBox.
     */
    private String[] lines;
    /**
     * Many modes dereference account.name in initContent, so those modes need a non-null account.
     * Mode 4 passes it to startCall, and modes 5 and 6 pass it to openContactMenu.
     */
    private Account account;

    /**
     * The heading added above the three connection buttons in modes 8, 9 and 10.
     */
    private AlertDialog label;
    /**
     * Set only in modes 36 and 37. After initContent it holds the second label, the one that shows
     * message.
     */
    private AlertDialog detailLabel;

    /**
     * Created in modes 51, 52, 59, 60, 63, 64, 66 and 67. complete fills it when it exists.
     * getMaxProgress reads it without a null check, so that method works only after initContent in
     * one of these modes.
     */
    private SegmentBar progressBar;
    /**
     * Every initContent branch builds this except modes 8, 9, 10, 36 and 37. Those modes use check
     * items instead. The scroll, refresh and progress methods here fall back to the base class or
     * do nothing while it is null or empty.
     */
    private MessageBox dialog;

    /**
     * Receives onDialogCancelled or onDialogConfirmed with the current mode. Modes 8 to 13 pass it
     * on through showInfo, so the help and choice screens keep reporting to the same callback.
     */
    private ScreenCallback listener;

    /**
     * Public, and it holds only the latest Timer made by initContent or resetTimer. When that
     * Timer fires, it runs a ConnectTimeoutTask for this screen.
     */
    public Timer timer;

    // The timeout chosen by initContent for this mode, kept so resetTimer can schedule it again.
    private int timeoutDelay;

    public boolean isWrapAround()
    {
        // Only mode 8 wraps around, even though modes 9 and 10 build the same button layout.
        return mode == 8;
    }

    /**
     * Returns false for every mode listed (waits, questions, call prompts, recording and transfer
     * screens) and true for all other modes. For example, mode 8 is not standalone, while modes 9
     * and 10 are. canBeReplaced returns this value.
     */
    public boolean isStandalone()
    {
        switch(mode)
        {
            case 7:
            case 8:
            case 14:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 39:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 66:
            case 67:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 53:
            case 54:
            case 4:
            case 5:
            case 6:
            case 1:
            case 68:
            case 69:
                return false;
        }
        return true;
    }

    /**
     * While a non-empty dialog exists, its own content height drives the scroll math, so getThumbY
     * divides by the dialog's height, not the list's.
     */
    public int getContentHeight()
    {
        if(dialog != null && !dialog.isEmpty())
            return dialog.getContentHeight();
        else
            return super.getContentHeight();
    }

    /**
     * Only modes 51, 52, 66 and 67 report a width. Modes 59, 60, 63 and 64 also build a bar, but
     * this method returns 0 for them.
     */
    public int getProgressBarWidth()
    {
        if(mode == 67 || mode == 66 || mode == 51 || mode == 52)
        {
            if(progressBar != null)
                return progressBar.getTotalWidth();
            else
                return 0;
        } else
        {
            return 0;
        }
    }

    /**
     * Paired with getContentHeight: the dialog's offset is used whenever the dialog is present and
     * has content.
     */
    public int getScrollOffset()
    {
        if(dialog != null && !dialog.isEmpty())
            return dialog.getScrollOffset();
        else
            return super.getScrollOffset();
    }

    // Writes the state of the checkbox back to the settings when it was changed.
    private void saveDoNotAsk()
    {
        // Settings are written only on a real change, so applySettings runs only when the flag
        // flips. This is called only from modes 36 and 37, the modes in which initContent builds
        // doNotAskBox.
        if(context.getSettings().skipCallPrompt != doNotAskBox.isChecked())
        {
            context.getSettings().skipCallPrompt = doNotAskBox.isChecked();
            context.applySettings();
        }
    }

    /**
     * Handles the two-item menu that initContent installs only for mode 31. The ids here match the
     * MessageItem ids 1 (reconnect) and 2 (contact list). Every other mode and id falls through
     * and does nothing.
     */
    public void onItemChosen(MessageItem command)
    {
        int id = command.lastKey;
        if(mode == 31)
        {
            switch(id)
            {
            case 1:
                if(context != null)
                {
                    // The reconnect runs only when a server config exists. Otherwise choosing the
                    // item has no effect.
                    ServerConfig capability = context.getServerConfig();
                    if(capability != null)
                        capability.reconnect();
                }
                break;
            case 2:
                if(context != null)
                {
                    context.showMainScreen();
                    return;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The cancel action, which switches on the mode. Modes without a case of their own take the
     * default branch. After the switch, modes 8, 9, 10 and 18 also quit the application, so these
     * four first stop their timer and notify the listener, then quit.
     */
    public void onCancel()
    {
        switch(mode)
        {
        // The help screens 11, 12 and 13 lead back to choice screens 9, 10 and 8. This reverses
        // onLeftSoftKey, which opens 13 from 8, 12 from 10 and 11 from 9.
        case 11: 
            context.showInfo(9, null, null, listener);
            break;
        case 12: 
            context.showInfo(10, null, null, listener);
            break;
        case 13: 
            context.showInfo(8, null, null, listener);
            break;

        // A ringing call is declined: the ring stops and the call no longer counts as missed.
        case 4:
            context.stopRinging();
            MainApp.clearRingingCall();
        // Mode 4 falls through to here after stopping the ring, so all three request prompts end
        // by going back to the previous screen.
        case 5:
        case 6:
            context.restoreScreen();
            break;

        case 32: 
            DelayedAction delayedAction = context.getSettings();
            delayedAction.introShown = true;
            MessageStore.saveSettings(delayedAction);
            // The mode must change before updateEmptyHint and reinitialize, because both rebuild from
            // the current mode. This turns the screen into the mode 39 notice in place.
            mode = 39;
            updateEmptyHint();
            reset();
            break;
        // The help, disable and reconnect notices (modes 28 to 31) close the whole application on
        // cancel.
        case 28: 
        case 29: 
        case 30: 
        case 31: 
            Nimbuzz.quit();
            break;
        case 36: 
        case 37: 
            saveDoNotAsk();
            if(listener != null)
                listener.onDialogCancelled(mode);
            break;
        // On these notices, cancel has no effect. Their soft-key setup in initContent gives modes
        // 40, 45 and 70 no right label.
        case 3:
        case 40:
        case 45: 
        case 70:
            break;
        case 39: 
            // This is the same settings update as mode 39 in onLeftSoftKey, so keep the two
            // in step. Cancel then applies the settings, while confirm calls showMessage with 7
            // instead.
            DelayedAction settings = context.getSettings();
            settings.cameraNoticeShown = true;
            settings.version = Nimbuzz.getVersion();
            MessageStore.saveSettings(settings);
            context.applySettings();
            break;
        // These questions tell the listener about the cancel without the timer stop and
        // content-item stop that the default branch does.
        case 35: 
        case 44:
        case 43:
        case 46:
        case 47:
        case 48:
            if(listener != null)
                listener.onDialogCancelled(mode);
            break;
        // Mode 74 only goes back to the screen shown before it. The listener is not told.
        case 74:
            context.restoreScreen();
            break;
        // Stops any pending timeout and lets the content item stop before the listener is
        // told about the cancel.
        default:
            if(timer != null)
                timer.cancel();
            if(dialog != null && dialog.getContentItem() != null)
                dialog.getContentItem().stop();
            if(listener != null)
                listener.onDialogCancelled(mode);
            break;
        }
        // This runs after the switch, so for these modes the listener has already been told
        // (default branch) before the application quits.
        if(mode == 18 || mode == 9 || mode == 10 || mode == 8)
            Nimbuzz.quit();
    }

    /**
     * The confirm action, which switches on the mode. Modes without a case of their own stop the
     * timeout and report onDialogConfirmed to the listener. Mode 67 deliberately falls into an
     * empty case and ignores the key.
     */
    public void onLeftSoftKey()
    {
        // The mode is copied only for the debug print on the next line. The switch reads the field
        // itself.
        int modeCopy = mode;
        System.out.println("InfoScreen.leftSoftKeyPressed()=" + modeCopy);
        switch(mode)
        {
        // Call log entries (MainApp's isCallLogResponse) and a ringing call (onIncomingCall): 4
        // calls the contact (back), after the ring has stopped; a chat (5) or message (6) request
        // is answered in the contact's request menu (ContactMenu).
        case 4:
            context.stopRinging();
            MainApp.clearRingingCall();
            // startCall takes the same account the prompt was built for, with false as its second
            // argument.
            context.getPendingSession().startCall(account, false);
            break;

        case 5:
        case 6:
            context.openContactMenu(account);
            break;

        // The left key in the connection choice screens opens the matching help screen (13, 12 or
        // 11). Cancel there brings the user back.
        case 8:
            context.showInfo(13, null, null, listener);
            break;

        case 10: 
            context.showInfo(12, null, null, listener);
            break;

        case 9: 
            context.showInfo(11, null, null, listener);
            break;

        // Before moving to the mode 8 connection choice, the pending timeout is cancelled, so it
        // cannot fire for this screen after it is left.
        case 18: 
            if(timer != null)
                timer.cancel();
            if(dialog != null && dialog.getContentItem() != null)
                dialog.getContentItem().stop();
            context.showInfo(8, null, null, listener);
            break;
        case 28: 
            context.showIntro();
            break;
        case 30: 
            // Opens the capture settings with argument 0. This is the left key labelled
            // labelDisable for mode 30 in initContent.
            context.openCaptureSettings(0);
            break;
        case 36: 
        case 37: 
            saveDoNotAsk();
            if(listener != null)
                listener.onDialogConfirmed(mode);
            break;

        case 32:
            // This makes the same introShown save as mode 32 in onCancel, but it opens form 20 instead
            // of turning the screen into mode 39.
            DelayedAction delayedAction1 = context.getSettings();
            delayedAction1.introShown = true;
            MessageStore.saveSettings(delayedAction1);
            context.showConfirmScreen(20);
            break;
        case 43: 
            context.showConfirmScreen(24);
            break;

        case 39: 
            DelayedAction settings = context.getSettings();
            settings.cameraNoticeShown = true;
            settings.version = Nimbuzz.getVersion();
            MessageStore.saveSettings(settings);
            // context itself, not listener, becomes the callback of the mode 7 screen opened next.
            context.showInfo(7, null, null, context);
            break;

        case 67:
            break;

        default:
            stopTimer();
            if(listener != null)
                listener.onDialogConfirmed(mode);
            break;
        }
    }

    /**
     * Also updates the dialog when one already exists. Before initContent, only dialogTitle is stored.
     */
    public void setDialogTitle(String title)
    {
        // Always kept, so a later initContent or getter sees the new title even when no dialog
        // exists yet.
        dialogTitle = title;
        if(dialog != null)
            dialog.setTitle(title);
    }

    public void paintContent(Graphics g)
    {
    }

    /**
     * Only the transfer, playback and recording modes redraw on request. Mode 60 and mode 64 build
     * a dialog but do not refresh here.
     */
    public void refreshDialog()
    {
        if((mode == 67 || mode == 66 || mode == 51 || mode == 52 || mode == 59 || mode == 63) && dialog != null)
            dialog.refresh();
    }

    public void setLoading(boolean loading)
    {
        if(dialog != null)
            dialog.setLoading(loading);
    }

    /**
     * As the progress view of a transfer or playback (MainApp.progressListener): a full bar is the
     * width of its filled bar in pixels.
     */
    public int getMaxProgress()
    {
        // Two pixels are taken off the bar's total width. For example, a bar 100 pixels wide gives
        // a maximum of 98.
        return progressBar.getTotalWidth() - 2;
    }

    /**
     * ProgressListener callback. It goes through setProgress, so progress is dropped in any mode
     * other than 51, 52, 66 and 67.
     */
    public void onProgress(int value)
    {
        setProgress(value);
    }

    /**
     * ProgressListener callback. It does everything complete does: stops the timeout, fills the
     * bar and stops the loading state.
     */
    public void onComplete()
    {
        complete();
    }

    public void setProgress(int loading)
    {
        // Modes 59 and 63 also have a bar, but their dialog is not given progress from here.
        if((mode == 67 || mode == 66 || mode == 51 || mode == 52) && dialog != null)
            dialog.setProgress(loading);
    }

    /**
     * The fire or select key only does something in the connection choice modes 8, 9 and 10. There
     * it saves the remembered choice and then acts on the focused button.
     */
    public void onFire()
    {
        if(mode == 9 || mode == 10 || mode == 8)
        {
            // Stores the choice as connectionType. It is 0 when rememberBox is clear; otherwise it is 1 or 2
            // for the first or second button and 3 for any other selection. initContent ticks
            // rememberBox again whenever connectionType is above 0.
            DelayedAction settings = context.getSettings();
            if(rememberBox.isChecked())
            {
                if(getSelectedItem() == socketButton)
                    settings.connectionType = 1;
                else
                if(getSelectedItem() == httpButton)
                    settings.connectionType = 2;
                else
                    settings.connectionType = 3;
            } else
            {
                settings.connectionType = 0;
            }
            MessageStore.saveSettings(settings);
            // Navigation follows the selected button whether or not rememberBox is ticked. If none of
            // the three buttons is selected, nothing further happens.
            if(getSelectedItem() == socketButton)
            {
                // Connection mode 1 goes with the first button and 2 with the second, the same
                // numbers saved as connectionType above. context is passed as the callback of the
                // connect.
                context.getServerConfig().setConnectionMode(1);
                context.connect(context, true);
            } else
            if(getSelectedItem() == httpButton)
            {
                context.getServerConfig().setConnectionMode(2);
                context.connect(context, true);
            } else
            if(getSelectedItem() == offlineButton)
                context.showMainScreen();
        }
    }

    /**
     * Only stores the arguments and sets showEmptyHint from the mode. No widgets are built until
     * initContent, which also needs context to be available.
     */
    public InfoScreen(int mode, Account account, String text, ScreenCallback callback)
    {
        this.mode = mode;
        this.account = account;
        // The constructors never leave message null; a null text becomes the empty string.
        if(text == null)
            message = "";
        else
            message = text;
        listener = callback;
        updateEmptyHint();
    }

    /**
     * Adds a title on top of the four-argument constructor. A null title is replaced with
     * titleDefault later, in initContent.
     */
    public InfoScreen(int mode, Account account, String title, String text, ScreenCallback callback)
    {
        this(mode, account, text, callback);
        listener = callback;
        dialogTitle = title;
    }

    /**
     * Chains through the other constructors with a null message, so message is the empty string
     * and the text comes from lines.
     */
    public InfoScreen(int mode, String title, String[] lines, ScreenCallback callback)
    {
        this(mode, null, title, null, callback);
        this.lines = lines;
    }

    /**
     * Places the scroll thumb beside the dialog text, below the content item's header height.
     * Example: listHeight 200 and header height 10 give trackHeight 188, and listTop 20 gives
     * trackTop 33. A scroll offset of 50 over a content height of 400 gives 50 * 188 / 400 = 23 after
     * integer division, so the result is 10.
     */
    public int getThumbY()
    {
        if(dialog == null || dialog.getContentItem() == null || dialog.isEmpty())
            return super.getThumbY();
        int trackHeight = listHeight - dialog.getContentItem().getHeaderHeight() - 2;
        int trackTop = listTop + dialog.getContentItem().getHeaderHeight() + 3;
        int offset = getScrollOffset() * trackHeight / getContentHeight();
        int result = trackTop - offset;
        // If the thumb's bottom would reach past one pixel above the footer, the thumb is drawn
        // one pixel higher so it stays clear of the footer.
        if(result + scrollBarHeight <= height - footerHeight - 1)
            return result;
        else
            return result - 1;
    }

    public void drawScrollBar(Graphics g, int x)
    {
        if(dialog == null || dialog.getContentItem() == null || dialog.isEmpty())
        {
            super.drawScrollBar(g, x);
            return;
        }
        // This starts at the same y as trackTop in getThumbY, so the track and the thumb line up;
        // change both together.
        int y = listTop + dialog.getContentItem().getHeaderHeight() + 3;
        g.drawLine(x, y, x, height - footerHeight);
    }

    /**
     * Builds the mode's widgets in the first switch, sets the soft-key labels in the second and
     * the mode's timeout in the third. It reads context, the fonts, width and listHeight, so the
     * screen must already be attached and laid out. Calling it again adds new items and replaces
     * dialog and the static check items.
     */
    public void initContent()
    {
        if(dialogTitle == null)
            dialogTitle = MainApp.getText(Strings.titleDefault);
        // The message area is four pixels shorter than the list area, leaving room around the
        // dialog's two-pixel offsets.
        int messageHeight = listHeight - 4;
        switch(mode)
        {
        case 35: 
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textRemoving, account.name), null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        case 53:
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textOpenLink), null, false, true, null, false, MainApp.getText(Strings.titleChoose));
            addItem(dialog);
            break;
        case 54:
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textOpenPage), null, false, true, null, false, MainApp.getText(Strings.titleChoose));
            addItem(dialog);
            break;

        case 60:
        case 64:
        {
            String name;
            // Titles are cut to the screen width in the large font so that a long account name
            // fits in one title line.
            if(mode == 60)
                name = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.fmtAccountAction, account.name));
            else
                name = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.textMicrophoneTest));
            setTitle(name);
            progressBar = new SegmentBar(0, 17, 2, 0, 6, 6, this, smallFont, null, smallFont.getHeight());
            progressBar.setDisabled(true);
            progressBar.setAutoRefresh(false);
            // This MessageBox form wraps the progress bar and shows the name and the playing text,
            // without the confirm-button layout of the plain form.
            dialog = new MessageBox(this, getWidth() - 5, messageHeight, smallFont, progressBar, false, name, MainApp.getText(Strings.textPlaying));
            dialog.setBlinking(true);

            // The delay comes from the timeout the caller set on the controller (setDialogDelay)
            // rather than a fixed value as in modes 59 and 63.
            long timeout = context.getDialogDelay();
            if(dialog != null)
                dialog.setDelay(timeout);

            addItem(dialog);
            break;
        }
        case 62:
        {
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.textMicrophoneTest)));
            // The instruction text names the same labelStart string that the second switch sets as
            // mode 62's left key. The text and the key therefore always match.
            String closeLabel = MainApp.getText(Strings.labelStart);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.fmtTestMicrophone, closeLabel), null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        }

        // Modes 36 and 37 accept a null account or name and fall back to textSeveralContacts. The other
        // modes that read account.name need a non-null account.
        case 36: 
        case 37: 
        {
            String recipientName = null;
            if(account != null)
                recipientName = account.name;
            if(recipientName == null)
                recipientName = MainApp.getText(Strings.textSeveralContacts);
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.fmtRecipient, recipientName)));
            // A new box is made on each call and stored in the static field. saveDoNotAsk later
            // compares its checked state with skipCallPrompt.
            doNotAskBox = new CheckItem(0, 20, 6, 2, 2, 2, this, smallFont, 1, MainApp.getText(Strings.labelDontAskAgain));
            addItem(doNotAskBox);
            String hintText = MainApp.getText(Strings.textCallFromPhone);
            if(mode == 37)
                hintText = MainApp.getText(Strings.fmtCallFromPhone, recipientName);
            // Both labels are added to the list, but the field keeps only the second, the one
            // showing message.
            detailLabel = new AlertDialog(0, 20, 4, 4, 2, 2, this, hintText, smallFont);
            addItem(detailLabel);
            detailLabel = new AlertDialog(0, 20, 4, 4, 2, 2, this, message, smallFont);
            addItem(detailLabel);
            break;
        }

        case 58:
        {
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.fmtAccountAction, account.name)));
            String closeString = MainApp.getText(Strings.labelStart);
            // The third argument shows 30000 ms as formatted seconds, the same limit that mode 59
            // sets as its recording delay below.
            String args[] = {
                    closeString, account.name, MessageItem.formatSeconds(30000)
            };
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.fmtRecordVoice, args), null, false, true, null, false, MainApp.getText(Strings.TITLE_VOICE_MESSAGE));
            addItem(dialog);
            break;
        }

        case 66:
            progressBar = new SegmentBar(0, 17, 2, 0, 6, 6, this, smallFont, null, smallFont.getHeight());
            progressBar.setDisabled(true);
            // Unlike the other bars, mode 66's bar refreshes itself as playback advances.
            progressBar.setAutoRefresh(true);
            dialog = new MessageBox(this, getWidth() - 5, messageHeight, smallFont, progressBar, false, MainApp.getText(Strings.TITLE_VOICE_MESSAGE), MainApp.getText(Strings.fmtPlayingVoice, account.name));
            addItem(dialog);
            break;

        case 59: 
        case 63: 
        {
            String screenTitle = null;
            if(mode == 59)
                screenTitle = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.fmtAccountAction, account.name));
            else
                screenTitle = MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.textMicrophoneTest));
            setTitle(screenTitle);
            progressBar = new SegmentBar(0, 17, 2, 0, 6, 6, this, smallFont, null, smallFont.getHeight());
            progressBar.setDisabled(true);
            progressBar.setAutoRefresh(false);
            dialog = new MessageBox(this, getWidth() - 5, messageHeight, smallFont, progressBar, false, screenTitle, MainApp.getText(Strings.labelRecording));
            // The recording modes show in red (0xff0000), close and dismiss themselves when done,
            // and blink while recording.
            dialog.setColor(0xff0000);
            dialog.setAutoClose(true);
            dialog.setAutoDismiss(true);
            // Mode 63, the microphone test, records for 5000 ms, and mode 59 for 30000 ms.
            if(mode != 59)
                dialog.setDelay(5000);
            else
                dialog.setDelay(30000);
            dialog.setBlinking(true);

            addItem(dialog);
            break;
        }

        case 51: 
        case 52: 
        case 67: 
        {
            progressBar = new SegmentBar(0, 17, 2, 0, 6, 6, this, smallFont, null, smallFont.getHeight());
            progressBar.setDisabled(true);
            progressBar.setAutoRefresh(false);
            // Mode 51 keeps the defaults nextLabel and hintSendingFile. Mode 52 switches to save
            // and sending, and mode 67 to send and loading voice.
            String actionLabel = MainApp.getText(Strings.nextLabel);
            String hint = MainApp.getText(Strings.hintSendingFile);
            if(mode == 52)
            {
                actionLabel = MainApp.getText(Strings.labelSave);
                hint = MainApp.getText(Strings.hintSending);
            }
            if(mode == 67)
            {
                actionLabel = MainApp.getText(Strings.labelSend);
                hint = MainApp.getText(Strings.hintLoadingVoice);
            }
            dialog = new MessageBox(this, getWidth() - 5, messageHeight, smallFont, progressBar, true, actionLabel, hint);
            addItem(dialog);
            break;
        }

        case 43: 
        case 44: 
        case 46: 
        {
            String labelNext = MainApp.getText(Strings.titleChoose);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, labelNext);
            addItem(dialog);
            break;
        }

        case 45: 
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.textStatus)));
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;

        case 47: 
        case 48: 
        {
            String buttonNext = MainApp.getText(Strings.titleChoose);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, buttonNext);
            addItem(dialog);
            break;
        }

        case 68: 
        case 69: 
        {
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.ERROR_TITLE)));
            String errorTitle = MainApp.getText(Strings.textError);
            if(mode == 69)
                errorTitle = MainApp.getText(Strings.textErrorAlt);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, errorTitle, null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        }

        case 74: 
        {
            String okLabel = MainApp.getText(Strings.titleInfo);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, okLabel);
            addItem(dialog);
            break;
        }

        case 4:
        case 5:
        case 6:
        {
            // The connecting text and message are separated by a blank line.
            String desc = MainApp.getText(Strings.textWantsToTalk, account.name) + "\n\n";
            desc = desc + message;
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, desc, null, false, true, null, false, MainApp.getText(Strings.labelCall));
            addItem(dialog);
            break;
        }

        case 1:
        case 16:
        case 38:
            // Only a missing or default title is replaced, so a title passed to the constructor is
            // kept as it is.
            if(dialogTitle == null || dialogTitle.equals(MainApp.getText(Strings.titleDefault)))
            {
                dialogTitle = MainApp.getText(Strings.titleInfo);
                if(mode == 16)
                    dialogTitle = MainApp.getText(Strings.titleWarning);
            }
            // With lines present, message is ignored and each array entry becomes a line of the
            // box.
            if(lines == null)
                dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, true, true, null, true, dialogTitle);
            else
                dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, lines, null, null, true, dialogTitle);
            addItem(dialog);
            break;

        case 8:
        case 9:
        case 10:
        {
            String title = null;
            String leftLabel = null;
            String rightLabel = null;
            // Mode 8 asks how to connect, mode 10 reports the HTTP link lost and mode 9 reports
            // the connection lost. Mode 9 offers reconnecting by socket as its first button.
            if(mode != 9)
            {
                if(mode != 10)
                {
                    title = MainApp.getText(Strings.textHowToConnect);
                    leftLabel = MainApp.getText(Strings.labelConnectSocket);
                    rightLabel = MainApp.getText(Strings.labelConnectHttp);
                } else
                {
                    title = MainApp.getText(Strings.textHttpLost);
                    leftLabel = MainApp.getText(Strings.labelConnectSocket);
                    rightLabel = MainApp.getText(Strings.labelConnectHttp);
                }
            } else
            {
                title = MainApp.getText(Strings.textConnectionLost);
                leftLabel = MainApp.getText(Strings.labelReconnectSocket);
                rightLabel = MainApp.getText(Strings.labelConnectHttp);
            }
            label = new AlertDialog(width / 2, 17, 2, 0, 2, 2, this, title, smallFont);
            addItem(label);
            // All three buttons use the same online icon. onFire tells them apart only by object
            // identity with these static fields.
            socketButton = new CheckItem(0, 20, 4, 0, 2, 2, this, smallFont, context.getResources().loadIcon("nimbuzzonline"), null, null, leftLabel);
            addItem(socketButton);
            httpButton = new CheckItem(0, 20, 2, 0, 2, 2, this, smallFont, context.getResources().loadIcon("nimbuzzonline"), null, null, rightLabel);
            addItem(httpButton);
            offlineButton = new CheckItem(0, 20, 2, 0, 2, 2, this, smallFont, context.getResources().loadIcon("nimbuzzonline"), null, null, MainApp.getText(Strings.labelStayOffline));
            addItem(offlineButton);
            rememberBox = new CheckItem(0, 20, 8, 2, 2, 2, this, smallFont, 1, MainApp.getText(Strings.labelRemember));
            addItem(rememberBox);
            // Ticks the box when a choice was remembered earlier, so confirming again keeps it
            // remembered unless the user clears it.
            if(context.getSettings().connectionType > 0)
                rememberBox.setChecked(true);
            break;
        }

        case 28: 
        {
            String content = MainApp.getText(Strings.textHelp);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, content, null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        }

        case 13:
        case 11:
        case 12:
        {
            String textTitleWait = MainApp.getText(Strings.textConnectionHelp);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, textTitleWait, null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        }

        case 14: 
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;

        case 18: 
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textConnectionTest), null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;

        case 19: 
        {
            Image icon = context.getResources().loadIcon("gtalkonline");
            ImageLabel header = new ImageLabel(2, 20, 4, 0, 0, 0, this, icon, Account.getCommunityLabel("gtalk"), largeFont);
            addItem(header);
            // The header's height is taken off the dialog height so that both fit in the
            // content area.
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight -  header.getHeight(), smallFont, MainApp.getText(Strings.textGtalk), null, false, true, null, false, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;
        }

        case 32: 
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textAddLinkedAccount), null, false, true, null, false, MainApp.getText(Strings.titleChoose));
            addItem(dialog);
            break;

        case 39: 
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textCameraSetup), null, false, true, null, false, MainApp.getText(Strings.titleChoose));
            addItem(dialog);
            break;

        case 61: 
            setTitle(MessageItem.ellipsize(largeFont, width, MainApp.getText(Strings.fmtAccountAction, account.name)));
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textAccountNotice), null, false, true, null, true, MainApp.getText(Strings.titleInfo));
            addItem(dialog);
            break;

        case 17:
        {
            String labelNext = MainApp.getText(Strings.titleChoose);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, MainApp.getText(Strings.textAccountHint, account.name), null, false, true, null, false, labelNext);
            addItem(dialog);
            break;
        }

        case 29: 
        case 30: 
        case 31: 
        {
            // Mode 29 uses labelYes and an icon. Modes 30 and 31 show titleInfo without an icon.
            boolean hasIcon = false;
            String button = MainApp.getText(Strings.titleInfo);
            if(mode == 29)
            {
                button = MainApp.getText(Strings.labelYes);
                hasIcon = true;
            } else
            if(mode == 31)
                button = MainApp.getText(Strings.titleInfo);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, hasIcon, button);
            addItem(dialog);
            break;
        }

        default:
        {
            // The dialogTitle is cut to fit as the button label. Modes 2, 3, 38, 49, 40 and 70 use
            // titleInfo instead, and mode 7 uses titleChoose.
            String buttonLabel = MessageItem.ellipsize(smallFont, width, dialogTitle);
            if(mode == 2 || mode == 3 || mode == 38 || mode == 49)
                buttonLabel = MainApp.getText(Strings.titleInfo);
            else
            if(mode == 7)
                buttonLabel = MainApp.getText(Strings.titleChoose);
            else
            if(mode == 40 || mode == 70)
                buttonLabel = MainApp.getText(Strings.titleInfo);
            dialog = new MessageBox(true, 2, 2, this, getWidth() - 5, messageHeight, smallFont, message, null, false, true, null, false, buttonLabel);
            addItem(dialog);
            break;
        }
        }

        switch(mode)
        {
        case 30: 
            setRightLabel(MainApp.getText(Strings.labelExit));
            setLeftLabel(MainApp.getText(Strings.labelDisable));
            break;
        case 28: 
            setRightLabel(MainApp.getText(Strings.labelExit));
            setLeftLabel(MainApp.getText(Strings.labelForget));
            break;
        case 31: 
            // The item ids 1 and 2 are the ids onItemChosen switches on for mode 31.
            setMainMenu(new MessageItem[] {
                    new MessageItem(1, MainApp.getText(Strings.menuReconnect)), new MessageItem(2, MainApp.getText(Strings.menuContactList))
            });
            setRightLabel(MainApp.getText(Strings.labelExit));
            break;

        // Mode 16 sets no labels here, so it keeps whatever soft keys the screen already had.
        case 16:
            break;

        case 11:
        case 12:
        case 13:
        case 74:
            setRightLabel(MainApp.getText(Strings.backLabel));
            break;

        case 9: 
        case 10: 
        case 8:
            setRightLabel(MainApp.getText(Strings.labelExit));
            setLeftLabel(MainApp.getText(Strings.labelHelp));
            break;

        case 18: 
            setRightLabel(MainApp.getText(Strings.labelExit));
            setLeftLabel(MainApp.getText(Strings.labelProceed));
            break;

        case 33: 
            setRightLabel(MainApp.getText(Strings.labelExit));
            // A null left label leaves mode 33 with only the exit key.
            setLeftLabel(null);
            break;

        case 53:
        case 54:
        case 43: 
        case 44: 
        case 46: 
        case 47: 
        case 48: 
        case 39: 
        case 17:
        case 32: 
        case 14:
        case 7:
            setRightLabel(MainApp.getText(Strings.noLabel));
            setLeftLabel(MainApp.getText(Strings.labelYes));
            break;

        case 59: 
            setRightLabel(MainApp.getText(Strings.labelCancelSearch));
            setLeftLabel(null);
            break;

        case 36: 
        case 37: 
            setRightLabel(MainApp.getText(Strings.labelDial));
            setLeftLabel(MainApp.getText(Strings.labelCall));
            break;

        // This default sits between cases, but Java still matches every listed case first. Only
        // unlisted modes get no left key and a cancel right key.
        default:
            setLeftLabel(null);
            setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
            break;

        case 60:
        case 66: 
        case 64: 
            setRightLabel(MainApp.getText(Strings.labelCancelSearch));
            setLeftLabel(null);
            break;

        case 62: 
            setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
            setLeftLabel(MainApp.getText(Strings.labelStart));
            break;

        case 58: 
        case 61: 
            setRightLabel(MainApp.getText(Strings.cancelButtonLabel));
            setLeftLabel(MainApp.getText(Strings.labelStart));
            break;

        case 4:
        case 5:
        case 6:
            setRightLabel(MainApp.getText(Strings.labelAccountRight));
            setLeftLabel(MainApp.getText(Strings.labelAnswer));
            break;

        case 2:
        case 3:
        case 45: 
        case 49: 
        case 68: 
        case 69: 
        case 70:
        case 40:
            setRightLabel(null);
            setLeftLabel(MainApp.getText(Strings.labelLeftBack));
            break;
        }
        // Reset on each run so that resetTimer reschedules only the current mode's timeout. Mode 1
        // waits 60000 ms, mode 2 waits 2000, modes 16 and 18 wait 10000 and mode 64 waits 6500.
        // All other modes get no timer.
        timeoutDelay = 0;
        switch(mode)
        {
        case 1:
            timeoutDelay = 60000;
            break;

        case 2:
            timeoutDelay = 2000;
            break;

        case 16:
            timeoutDelay = 10000;
            break;

        case 18: 
            timeoutDelay = 10000;
            break;

        case 64: 
            timeoutDelay = 6500;
            break;

        default:
            break;
        }
        if(timeoutDelay != 0)
        {
            // A new Timer is made on each run, and the field keeps only the latest. stopTimer and
            // the cancel paths in onCancel and onLeftSoftKey cancel that one.
            timer = new Timer();
            timer.schedule(new ConnectTimeoutTask(this, null), timeoutDelay);
        }
    }

    public boolean handleCustomKey(int keyCode, int gameAction)
    {
        return false;
    }

    /**
     * Starts the dialog's own activity (animation, blinking or delay). Modes without a dialog do
     * nothing.
     */
    public void onStart()
    {
        if(dialog != null)
            dialog.start();
    }

    /**
     * java.util.Timer.cancel may be called more than once, so repeated calls are harmless. The
     * field keeps the cancelled Timer.
     */
    public void stopTimer()
    {
        if(timer != null)
            timer.cancel();
    }

    /**
     * Stops the timeout first, so a screen marked unread is not closed by a pending
     * ConnectTimeoutTask.
     */
    public void markUnread()
    {
        stopTimer();
        if(dialog != null)
            dialog.setUnread(true);
    }

    /**
     * Starts the mode's timeout again from zero, as after initContent. Modes without a timeout
     * only stop the old timer.
     */
    public void resetTimer()
    {
        stopTimer();
        if(timeoutDelay != 0)
        {
            timer = new Timer();
            timer.schedule(new ConnectTimeoutTask(this, null), timeoutDelay);
        }
    }

    /**
     * Called by the controller when it drops this screen: the timeout and the dialog's
     * animation and refresh timer stop.
     */
    public void release()
    {
        stopTimer();
        if(dialog != null)
            dialog.stop();
    }

    /**
     * The wait this screen showed is over: no timeout any more, the progress bar is full and the
     * dialog stops its loading animation.
     */
    public void complete()
    {
        stopTimer();
        if(progressBar != null)
            progressBar.setToMax();
        if(dialog != null)
            dialog.setLoading(false);
        refresh();
    }

    /**
     * An inactive screen keeps its dialog but pauses the dialog's timed updates.
     */
    public void setActive(boolean active)
    {
        if(dialog != null)
            dialog.setPaused(!active);
    }

    /**
     * Shows this screen again after another one was in front.
     */
    public void restore()
    {
        context.setCurrentScreen(this);
    }

    /**
     * Only standalone notices may be replaced by a new alert; waits and questions stay.
     */
    public boolean canBeReplaced()
    {
        return isStandalone();
    }

    /**
     * Replaces the message, also in a dialog already built.
     */
    public void setText(String text)
    {
        // The same null-to-empty rule as the constructors. A built dialog gets the text as a
        // one-line array.
        message = text == null ? "" : text;
        if(dialog != null)
            dialog.setMessages(new String[] { message });
    }

    /**
     * Turns the empty-list hint on only for the modes whose content is check items instead of a
     * dialog: 8, 9, 10, 36 and 37. onCancel calls this again when mode 32 becomes 39.
     */
    private void updateEmptyHint()
    {
        switch(mode)
        {
        case 9: 
        case 10: 
        case 8:
        case 36: 
        case 37: 
            showEmptyHint = true;
            break;

        default:
            showEmptyHint = false;
            break;
        }
    }

    /**
     * Static accessors that give other code read access to a given screen's private mode, context,
     * dialog and listener.
     */
    public static int getMode(InfoScreen screen)
    {
        return screen.mode;
    }

    public static MainApp getContext(InfoScreen screen)
    {
        return screen.context;
    }

    public static MessageBox getDialog(InfoScreen screen)
    {
        return screen.dialog;
    }

    public static ScreenCallback getListener(InfoScreen screen)
    {
        return screen.listener;
    }

}
