package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------
// ConversationView -- Multi-conversation manager w/ display
//-----------------------------------------------------------------------

public class ConversationView extends ConnectTask {

    private Item            colors = null;   // Supplies the per-conversation colors.
    private Font            plainFont;
    private Vector          conversations;  // List of active conversation identifiers.
    private Object          selected;       // The selected conversation.
    private ContactItemRenderer        headerBar;
    private Vector          messageLists;   // 1-1 w/ conversations, of "Item" elements.
    /**
     * Index of the selected conversation in both conversations and messageLists. It is -1 once the
     * last conversation is closed, until ensureConversation adds one.
     */
    private int             selectedConversationIndex;
    /**
     * Canvas width less 8, e.g. 168 on a 176-pixel canvas. It is set once, in the constructor.
     */
    private int             wrapWidth;         // Width we'll be wrapping lines at.
    private Font            boldFont;
    /**
     * getRowHeight clears this once the bold font outgrows image rows. Nothing here sets it back
     * to true.
     */
    private boolean         centerText=true;
    private int             viewHeight;    // # pixels down the screen that our
                                           // display is allowed to occupy.
    private int             plainTextOffset;
    private int             boldTextOffset;
    private int             lineHeight;
    private int             wrappedLineHeight;   // Height of header and status lines.
    /**
     * Static, so every view shares it. While it is set, updateLayout leaves scrollOffset alone and
     * the view stops following new lines.
     */
    private static boolean  userScrolled = false;  // Did the user scroll?

    /**
     * Returns the view height.
     */
    public int getHeight() {
        return viewHeight;
    }

    /**
     * Always false.
     */
    public boolean isFocusable() {
        return false;
    }

    public Vector getConversations() { return conversations; }
    public Object getSelected() { return selected; }

    public ContactItemRenderer getHeaderBar() { return headerBar; }

    /*------------------------------------------------------------------
    ** Class constructor.
    **------------------------------------------------------------------
    */
    public ConversationView (int width, int viewHeight, ListScreen2 repaintable) {
        super( 0, 20, 0, 0, 0, 0, repaintable );

        this.width = width;
        // initialize() passes maxWidth to the ContactItemRenderer constructor, so it must be set before that
        // call.
        maxWidth = this.width;

        clampWidth();

        // Remember the desired view port height.
        this.viewHeight = viewHeight;

        conversations = new Vector();

        messageLists = new Vector();  // 1:1 w/ conversations

        colors = new Item();

        // Fonts, offsets and the conversation strip.
        initialize(repaintable);

        // Text wrap width: canvas width less the margins.
        wrapWidth = screen.getWidth() - 5 - 1 - 2;
    }

    /*------------------------------------------------------------------
    ** Paints the lines of the selected conversation, then the
    ** conversation strip.
    **------------------------------------------------------------------
    */
    public void paint( Graphics graphics ) {
        // Nothing is shown without conversations.
        if (conversations.size() > 0) {
            int headerLightColor = 0x6699CC,   // Header first color.
                headerDarkColor  = 0x336699,   // Header second color.
                stripColor   = 0;          // Color handed to the conversation strip.
            int scrollBarGap = 0;                 // Width taken by the scroll bar.
            boolean reachable = true;   // false draws the text greyed out.

            // Top of the first line.
            int y = rowTop+(lineHeight+3) + scrollOffset;

            // Lines start lineHeight + 3 pixels below rowTop. scrollOffset is zero or
            // negative, so older lines begin above that edge. selectedConversationIndex must index
            // messageLists whenever a conversation exists.
            Vector lines = (Vector)messageLists.elementAt(selectedConversationIndex);

            // A type 5 contact that is not available has all its text drawn in grey.
            if (selected instanceof Account) {
                if ((((Account) selected).getStatus() == 5)
                    && !((Account) selected).isReachable())
                {
                    reachable = false;
                }

                // Colors of the selected conversation.
                headerLightColor = colors.getColor(selectedConversationIndex, ((Account) selected).name, true);
                headerDarkColor = colors.getColor(selectedConversationIndex, ((Account) selected).name, false);

                // The strip gets color 0 unless a contact is selected.
                stripColor = headerDarkColor;
            }

            // One pixel is kept free at the right edge while a scroll bar is shown.
            if (ListScreen2.getScrollBarWidth() >0)
            {
                scrollBarGap = 1;
            }

            // Computed once per paint. The call may also clear centerText.
            final int rowHeight = getRowHeight() ;
            for ( int k = 0; k < lines.size(); k++) {
                Item line = (Item)lines.elementAt(k);

                String message = line.text;
                // Heights must match updateLayout, or contentHeight and the painted lines drift
                // apart.
                int messageHeight = isHeaderLine(message) ? wrappedLineHeight : rowHeight;

                // Only lines inside the visible area are painted.
                if (( y + messageHeight > rowTop + lineHeight + 3) &&
                    ( y < rowTop + viewHeight) ) {

                    if ((message != null) && message.startsWith( "\tFROM:" ) )
                    {
                        // Header line: "\tFROM:<name>\t\tTIME:<time>\t".
                        int nameEnd = message.indexOf( "\t", 1 );
                        // The name runs from offset 6 to the next tab.
                        // "\tFROM:ann\t\tTIME:12:05\t" gives "ann", so a sender name must not
                        // contain a tab.
                        String sender = message.substring(6, nameEnd);

                        // The time starts 7 past that tab, after "\tTIME:". "12:05" spans offsets
                        // 16 to 21 in the example. It needs at least 5 characters, or substring
                        // throws.
                        String time = message.substring(nameEnd + 1 + 6,
                                                        nameEnd + 1 + 6 + 5);

                        // A sender whose name equals the local label is painted with the
                        // own-message colors.
                        if (!sender.equals(MainApp.getText(Strings.TEXT_ME))){

                            graphics.setColor( 0x6699CC);

                            // Without a selected contact the colors follow the sender.
                            if( !(selected instanceof Account))
                            {
                                headerLightColor = colors.getColor(selectedConversationIndex, sender, true);
                                headerDarkColor = colors.getColor(selectedConversationIndex, sender, false);
                            }

                            MessageItem.drawGradientBar(graphics,
                                0, y,
                                width - scrollBarGap,
                                boldFont.getHeight(),
                                headerLightColor,
                                headerDarkColor,
                                true
                            );

                        }
                        else
                        {
                            // Own messages.
                            MessageItem.drawGradientBar( graphics,
                                0, y,
                                width - scrollBarGap, boldFont.getHeight(),
                                0xFE6500,
                                0xCD3400,
                                true
                            );

                        }

                        if( !reachable) {
                            graphics.setColor( 0x777777);
                        } else {
                            graphics.setColor( 0xFFFFFF);
                        }

                        // Sender name on the left, shortened to fit,
                        // time on the right.
                        Font f = boldFont;
                        graphics.setFont( f);

                        // With width 176 and a scroll bar, the right edge is 172. A 25-pixel time
                        // leaves 144 pixels for the truncated name.
                        int rightEdge = width - 3 - scrollBarGap;
                        int timeLen = f.stringWidth( time);
                        int gap = 3;
                        int availWidth = rightEdge - timeLen - gap;
                        String shownName = MessageItem.ellipsize(f, availWidth, sender);

                        graphics.drawString( shownName,
                                             2, y + boldTextOffset,
                                             Graphics.BASELINE | Graphics.LEFT
                                           );

                        f = plainFont;
                        graphics.setFont( f);
                        // Right-aligned at the same edge used to size the name, so the two never
                        // overlap.
                        graphics.drawString( time,
                                             width - 3 - scrollBarGap,
                                             y + plainTextOffset,
                                             Graphics.BASELINE | Graphics.RIGHT
                                           );

                    }

                    else
                    if (( message != null ) && (
                           message.startsWith( "\tSTATUS\t") ||
                           message.startsWith( "\tCHATSTATE\t") ||
                           message.startsWith( "\tOTHER\t") ||
                           message.startsWith( "\tGROUP\t") ||
                           message.startsWith( "\tROOMINFO\t" )

                       ) ) {

                        // Typed line on a colored band.
                        graphics.setColor( 0xFFD270);
                        // The band height is the plain font's, while the row advances by
                        // wrappedLineHeight.
                        graphics.fillRect( 0, y, width - scrollBarGap, plainFont.getHeight());

                        // The text follows the second tab.
                        int endOfStatus = message.indexOf( "\t", 1);
                        // The text follows the tab that ends the type, e.g. "\tOTHER\tHello"
                        // paints "Hello".
                        String status = message.substring(endOfStatus + 1);
                        message = status;

                        if( !reachable)
                          graphics.setColor( 0x777777);
                        else
                          graphics.setColor( 0);

                        Font f = plainFont;
                        graphics.setFont( f);
                        graphics.drawString( message,
                                             2, y + boldTextOffset,
                                             Graphics.BASELINE | Graphics.LEFT
                                           );

                    } else {

                        // Message text, possibly mixed with images.
                        if( !reachable)
                          graphics.setColor( 0x777777);
                        else
                          graphics.setColor( 0);

                        graphics.setFont( plainFont);

                        Vector parts = line.parts;
                        if( parts != null) {
                            // Two-pixel left margin, as on every other line kind.
                            int runningWidth = 2;
                            for( int j = 0; j < parts.size(); j++) {
                                if( !line.isImage( j)) {
                                    String text = line.getPartText( j);
                                    // Centers text in the row. With a 20-pixel row and a 14-pixel
                                    // font, it sits 3 pixels down.
                                    int drawingY = centerText ? y + ((rowHeight - plainFont.getHeight())/2) : y;
                                    graphics.drawString( text, runningWidth,
                                                         drawingY, Graphics.TOP | Graphics.LEFT);
                                    runningWidth += plainFont.stringWidth( text);
                                }
                                else {
                                    Image image = line.getPartImage( j);
                                    if( image != null) {
                                        graphics.drawImage( image,
                                                            runningWidth,
                                                            y + ((rowHeight - image.getHeight())/2) - 1,
                                                            Graphics.TOP | Graphics.LEFT);
                                        runningWidth += image.getWidth();
                                    }
                                    else {
                                        // A part whose image is missing still takes one image
                                        // width, so later parts keep their positions.
                                        runningWidth += Item.getImageWidth();
                                    }
                                }
                            }
                        }
                        else
                        {
                            int drawingY = centerText ? y + ((rowHeight - plainFont.getHeight())/2) : y;
                            graphics.drawString(
                                message, 2, drawingY, Graphics.TOP | Graphics.LEFT
                            );
                        }

                    }
                }

                // y advances for every line, painted or not, so visible lines land at the same
                // place regardless of what is skipped.
                y += messageHeight;
            }

            // The strip is painted last, over any line that scrolled above the text area.
            headerBar.drawItems( graphics, conversations,
                               selected, screenX, rowTop,
                               stripColor
                             );
        }
    }

    /**
     * Adds a header plus the wrapped message to the conversation, creating it if needed. A null
     * conversation uses the selected conversation and the local user's name.
     */
    public void addMessage(
        Object conversation ,    // Primary conversation identifier.
        String sender,
        String message,
        String timestamp)
    {
        String from = null;

        if( conversation != null) {
            ensureConversation( conversation);
            from = sender;
        }

        // An empty message adds nothing, although the conversation may already have been created
        // above.
        if (message.length() > 0) {

            // Header line with sender and time.
            String header = null;

            if( from == null) {
                String localName = MainApp.getText( Strings.TEXT_ME);
                header = "\tFROM:" + localName+ "\t";
            } else {
                header = "\tFROM:" + from + "\t";
            }

            // The header always shows the time of this call.
            timestamp = MessageItem.formatTime( System.currentTimeMillis());
            header += "\tTIME:" + timestamp + "\t";

            int index = -1;
            if (conversation != null) {
                index = indexOfConversation( conversation);
            } else {
                index = selectedConversationIndex;
            }

            // -1 only when conversation is null and no conversation is selected; then nothing is added.
            if( (index != -1))
            {
                Vector entries = (Vector)messageLists.elementAt( index);

                // Keep at most 50 lines.
                if ((entries.size() +1) > 50)
                {
                    entries.removeElementAt( 0);
                }

                entries.addElement( new Item( header));

                Item item = Item.parse( message);
                Item[] wrapped = null;
                // Kind 2 items wrap themselves. Any other kind is wrapped as plain text.
                if (item.kind != 2) {
                    // Plain text, wrapped to the view width.
                    String[] lines = MessageItem.wrapTextLines( item.text, plainFont, wrapWidth, wrapWidth, true);

                    wrapped = new Item[ lines.length];

                    for( int i = 0; i < lines.length; i++) {
                        wrapped[ i] = new Item( lines[ i]);
                    }
                }
                else {
                    wrapped = item.wrap( plainFont, wrapWidth);
                }

                // Drop old lines, but keep the header just added.
                while( (entries.size() + wrapped.length) > 50
                       && entries.size() > 1)
                {
                    entries.removeElementAt( 0);
                }

                // At most the last 49 lines of the message are kept.
                int first = 0;
                // For example, 60 wrapped lines keep only the last 49. After the trim above, the
                // list holds the header plus those 49, i.e. 50.
                if (wrapped.length > (50-1))
                {
                    first = wrapped.length - (50-1);
                }

                for( ; first < wrapped.length; first++) {
                    entries.addElement( wrapped[ first]);
                }

                // Message for another conversation: note it in the selected one.
                if( (conversation != null) && (indexOfConversation( conversation) != selectedConversationIndex)) {
                    // Roster entries get no notice in the selected conversation.
                    if (!(conversation instanceof RosterEntry))
                    {
                        addTypedMessage(
                            selected, "OTHER", MainApp.getText( Strings.TEXT_MESSAGE_FROM, from)
                        );
                    }
                }

                // Always lays out the selected conversation, which may differ from the one just
                // changed.
                updateLayout();
                refreshDisplay();
            }
        }
    }

    /**
     * Stores message as wrapped lines "\t<type>\t<text>", wrapped in the bold font to width - 4,
     * and drops the oldest lines to stay at 50. Only the types listed in isHeaderLine are painted
     * as bands. An unknown conversation adds nothing.
     */
    public void addTypedMessage(Object conversation, String type, String message) {
        int index = indexOfConversation( conversation);

        if( index > -1) {
            Vector messages = (Vector)messageLists.elementAt( index);

            String[] lines =
                MessageItem.wrapTextLines(
                    message, boldFont,
                    width - 4, width - 4,
                    true
                  );

            while( messages.size() + lines.length > 50)
            {
                messages.removeElementAt( 0);
            }

            // Each line is stored as "\t<type>\t<text>".
            for( int i = 0; i < lines.length; i++)
            {
                messages.addElement(
                    new Item(
                        "\t" + type + "\t" + lines[ i]
                      )
                );

            }

            updateLayout();
            refreshDisplay();
        }
    }

    /**
     * Removes every line of the given type from a conversation.
     */
    public void removeMessagesByType(Object conversation, String type) {
        String match = "\t" + type + "\t";

        int index = indexOfConversation( conversation);
        if( index != -1)
        {
            Vector lines = (Vector)messageLists.elementAt( index);

            boolean modified = false;

            // Walks backwards so a removal does not shift lines not yet visited.
            for( int k = lines.size() -1; k >= 0 ; k--)
            {
                Item line = (Item)lines.elementAt( k);
                if((line.text != null) && ( line.text.startsWith( match)))
                {
                    modified = true;
                    lines.removeElementAt( k);
                }
            }

            // Layout and repaint happen only when a line was removed.
            if( modified)
            {
                updateLayout();
                getScreen().setScrollBarHeight( -1);
                refreshDisplay();
            }
        }
    }

    /**
     * Recomputes contentHeight for the selected conversation and pins the view to its end. Needs
     * selectedConversationIndex to be a valid index.
     */
    public void updateLayout() {
        Vector lines = (Vector)messageLists.elementAt( selectedConversationIndex);

        int rowHeight = getRowHeight();
        contentHeight = 0;

        if(  lines != null)
        {
            for( int i = 0; i < lines.size(); i++)
            {
                Item elem = (Item)lines.elementAt( i);

                if( elem != null )
                {
                    if( isHeaderLine( elem.text ) )
                    {
                        contentHeight += wrappedLineHeight;
                    }
                    else
                    {
                        contentHeight += rowHeight;
                    }
                }
            }
        }

        // Content taller than the view: show its end unless the user scrolled.
        if (contentHeight >
             viewHeight -
             lineHeight - 3
        ) {
            if( !userScrolled ) {
                // With viewHeight 200 and lineHeight 14, 183 pixels show. 300 pixels of content
                // give scrollOffset -117.
                scrollOffset = (
                    viewHeight -
                    lineHeight - 3
                ) - contentHeight;
            }
        }
        else {
            // Content that fits is shown from the top.
            scrollOffset = 0;
        }
    }

    /*------------------------------------------------------------------
    ** handleKey()
    **
    ** Subtype 2 / 5 select the previous / next conversation,
    ** subtype 1 / 6 scroll up / down.
    **------------------------------------------------------------------
    */
    public boolean handleKey(int key, int subtype) {
        // Each subtype is ignored for one key code. That key then matches no branch and returns
        // false.
        if( ( subtype == 2)
            &&
            ( key != 52 ))
        {
            if (conversations.size() > 1)
            {
                if( selectedConversationIndex > 0 )
                {
                    // A newly selected conversation follows its end again.
                    userScrolled = false;
                    selectedConversationIndex--;
                    selected = conversations.elementAt( selectedConversationIndex);

                    // Notices about other conversations are cleared once this one is viewed.
                    removeMessagesByType( selected, "OTHER");

                    updateLayout();

                    return true;
                }
            }
        }
        else if( ( subtype == 5)
                 &&
                 ( key != 54 )
               )
        {
            if (conversations.size() > 1)
            {
                if( selectedConversationIndex <  (conversations.size() - 1))
                {
                    userScrolled = false;
                    selectedConversationIndex++;
                    selected = conversations.elementAt( selectedConversationIndex);

                    removeMessagesByType( selected, "OTHER");

                    updateLayout();

                    return true;
                }
            }
        }
        else if( ( subtype == 1)
                 &&
                 ( key != 50))
        {
            userScrolled = true;
            // -scrollOffset is the distance to the top.
            int delta =  -scrollOffset;
            if( delta > 0)
            {
                // Scroll by one image height, or one line if there is none.
                int amount = Item.getImageHeight();
                if( amount == 0)
                {
                    amount = boldFont.getHeight();
                }
                // Clamping keeps scrollOffset at most 0. From -30 with 20-pixel steps, it goes to
                // -10, then 0.
                if( amount > delta)
                {
                    amount = delta;
                }
                scrollOffset += amount;

                return true;
            }
        }
        else if( ( subtype == 6)
                 &&
                 ( key != 56))
        {
            // How far the last line lies below the visible area.
            int delta = contentHeight + scrollOffset - ( viewHeight -
                         lineHeight -3);
            if( delta > 0)
            {
                // Scroll by one image height, or one line if there is none.
                int amount = Item.getImageHeight();
                if( amount == 0)
                {
                    amount = boldFont.getHeight();
                }
                if( amount > delta)
                {
                    amount = delta;
                }

                scrollOffset -= amount;

                return true;
            }
            else
            {
                // At the end, new lines are followed again.
                userScrolled = false;
            }
        }
        return false;
    }

    /*------------------------------------------------------------------
    ** removeSelectedConversation()
    **
    ** Closes the selected conversation and selects the first one left.
    **------------------------------------------------------------------
    */
    public void removeSelectedConversation() {
        // Needs a valid selectedConversationIndex. Both vectors lose the same index so they stay aligned.
        Vector lines = (Vector)messageLists.elementAt( selectedConversationIndex);
        lines.removeAllElements();
        messageLists.removeElementAt( selectedConversationIndex);

        // Structural changes take the conversations lock, as indexOfConversation does.
        synchronized (conversations) {
            conversations.removeElementAt( selectedConversationIndex);
        }

        if( conversations.size() > 0)
        {
            // Colors are removed at the old index before the selection moves to 0.
            colors.removeAt( selectedConversationIndex);

            // Goto front.
            selectedConversationIndex = 0;
            selected = conversations.elementAt( selectedConversationIndex);
            updateLayout();
        }
        else
        {
            selectedConversationIndex = -1;
            selected = null;

            colors.clear();
        }

        getScreen().setScrollBarHeight( -1);
        refreshDisplay();
    }

    /*------------------------------------------------------------------
    ** indexOfConversation()
    **
    ** Locate a conversation object.
    **------------------------------------------------------------------
    */
    private int indexOfConversation( Object conversation) {
        int retIndex = -1;

        synchronized (conversations ) {
            if( conversations != null && conversations.size() > 0) {
                retIndex = conversations.indexOf( conversation );

                // A contact not found by indexOf matches the first conversation contact for which
                // matches() is true.
                if(( retIndex == -1 ) && ( conversation instanceof Account ) ) {
                    // Contacts also match an equal contact.
                    for( int i = 0, s = conversations.size(); i < s; i++){
                        Object c = conversations.elementAt( i);
                        if( ( c instanceof Account) &&
                             ((Account)c).isSame((Account)conversation))
                        {
                            return i;
                        }
                    }
                }
            }
        }

        return retIndex;
    }

    /*------------------------------------------------------------------
    ** ensureConversation()
    **
    ** Makes sure that the conversation has a place in our list.
    **------------------------------------------------------------------
    */
    public void ensureConversation( Object conversation ) {
        // The identifier and its line list are appended together, so the two vectors keep equal
        // indexes.
        if( indexOfConversation( conversation) == -1) {
            synchronized (conversations) {
                conversations.addElement( conversation );
            }

            // Capacity matches the 50-line limit.
            Vector  lines = new Vector( 50);

            messageLists.addElement( lines);

            // With the last one closed, none is selected: the new conversation is.
            if( selectedConversationIndex == -1) {
                selectedConversationIndex = 0;
                selected = conversation;
            }
        }
    }

    /*------------------------------------------------------------------
    ** selectConversation()
    **
    ** Selects a conversation, adding it when it is new.
    **------------------------------------------------------------------
    */
    public void selectConversation( Object conversation) {
        // userScrolled is left as it was.
        ensureConversation( conversation );
        selected = conversation;
        selectedConversationIndex = indexOfConversation( conversation);

        updateLayout();
    }

    /**
     * Removes a contact from a group.
     */
    public void removeEntryFrom(
        Object container,
        Account child
    ) {
        AccountList group = (AccountList)container;

        group.remove( child );
    }

    /**
     * Adds a contact to a group unless it is already there.
     */
    public void addEntryTo(
        Object container,
        Account child
    ) {
        AccountList group = (AccountList)container;

        // A child already in the group is not added twice.
        if ( group.getMembers().indexOf( child ) == -1 ) {
            group.add(  child );
        }
    }

    /**
     * Adds a message of the user to the selected conversation.
     */
    public void addOwnMessage( String text) {
        // Goes to the selected conversation under the local user's name.
        addMessage( null, null, text, null );
    }

    /**
     * Sets up fonts, text offsets and the conversation strip.
     */
    public void initialize(ListScreen2 screen) {
        plainFont = MessageItem.getPlainFont( MessageItem.getListFontSize() );

        plainTextOffset = MessageItem.getBaselineFor( plainFont );

        boldFont = MessageItem.getBoldFont( MainApp.getSettings().listFontSize );

        boldTextOffset = MessageItem.getBaselineFor( boldFont );

        lineHeight = boldFont.getHeight();

        // The strip is built once. Later calls only pass it the new line height.
        if( headerBar == null) {
            headerBar = new ContactItemRenderer( screen, maxWidth,
                      lineHeight);
        }
        else
        {
            headerBar.setHeight( lineHeight);
        }

        // Used for header and typed lines in both paint and updateLayout.
        wrappedLineHeight = boldFont.getHeight() + 2;
    }

    /**
     * Height of a message row: the image height plus 4, unless the
     * bold font is taller.
     */
    private int getRowHeight() {
        // A 16-pixel image gives 20. A 22-pixel bold font instead gives 24 and turns off text
        // centering for good.
        int rowHeight = Item.getImageHeight() + 4;
        if( ( rowHeight == 0 ) ||
            ( boldFont.getHeight() > rowHeight ) )
        {
            centerText = false;
            return boldFont.getHeight() + 2;
        }
        else
        {
            return rowHeight;
        }
    }

    /**
     * True for header and typed lines.
     */
    private boolean isHeaderLine( String message) {
        boolean ret = false;
        // These prefixes must match the ones paint draws as header or band lines.
        if (
            (message != null) &&
            (
                message.startsWith( "\tFROM:") ||
               message.startsWith( "\tSTATUS\t") ||
               message.startsWith( "\tCHATSTATE\t") ||
               message.startsWith( "\tOTHER\t") ||
               message.startsWith( "\tGROUP\t") ||
               message.startsWith( "\tROOMINFO\t" )
            )
        ) {
            ret = true;
        }
        return ret;
    }

    /**
     * Takes effect on the next updateLayout; scrollOffset is not recomputed here.
     */
    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
}
