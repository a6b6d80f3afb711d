package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

//-----------------------------------------------------------------------
// XmppConnection -- an XMPP connection holder
//-----------------------------------------------------------------------

/**
 * Writes the XMPP stream and reads the server's stream in its own
 * thread, building nodes from the parser callbacks.
 */
public class XmppConnection implements Runnable, ResultListener {

    private OutputStream output;
    private OutputStreamWriter writer;
    private InputStream input;
    private volatile boolean closed;
    private ChatSession parser;
    private String host;
    private ConnectionListener connectionListener;
    private XmlNode currentNode;
    private Capability byteCounter;

    private QueueWorker2 streamHandler;

    /**
     * Sets only the listener. The stream members stay null.
     */
    public XmppConnection( ConnectionListener connectionListener ) {
        this.connectionListener = connectionListener;
    }

    public void requestPasswordBySms( String phoneNumber ) {
        // The number is cleaned before it is appended to the request query. Its leading "+" is
        // escaped, as a bare "+" in a query stands for a space.
        phoneNumber = MessageItem.cleanPhoneNumber( phoneNumber );
        if ( phoneNumber.startsWith( "+" ) ) {
            phoneNumber = "%2B" + phoneNumber.substring( 1 );
        }
        String url = "http://www.chatservice.example/services/dbrequests/retrievePasswordSMS.php?phonenumber="
                   + phoneNumber;

        ChatSession request = new ChatSession( this, null );
        request.fetch( url );
    }

    public XmppConnection( ChatSession socket, Capability byteCounter )
                throws IOException
    {
        streamHandler = new QueueWorker2();

        // Without a counter, no bytes are counted.
        if ( byteCounter != null )
        {
            this.byteCounter = byteCounter;
            streamHandler.setCallback( byteCounter );
        }

        output = socket.openOutputStream();
        input = socket.openInputStream();

        // Without the writer, text goes out through getBytes in the platform default encoding.
        if( MainApp.isUtf8() ) {
            writer = new OutputStreamWriter( output, "UTF-8");
        }

        host = socket.getAddress();

        // The header is written before the reader thread starts parsing the server's reply.
        sendStreamHeader();

        // Read the server's stream in a thread of its own.
        (new Thread( this)).start();
    }

    public static ConnectionListener getListener( XmppConnection connection ) {
        return connection.connectionListener;
    }

    public void sendStreamHeader() throws IOException {
        StringBuffer sb = new StringBuffer( "<stream:stream to=\"" );
        sb.append( host);
        sb.append( "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        // Always written as default-encoding bytes, even when the writer exists. It is not added
        // to the byte count.
        output.write( sb.toString().getBytes() );
        output.flush();
    }

    public void run() {
        try {
            InputStreamReader inputReader = new InputStreamReader( input);

            parser = new ChatSession( this);

            parser.parse( inputReader);

            // The stream ended without being closed by us.
            if( !closed) {
                streamHandler.reportError( null );
            }
        } catch ( OutOfMemoryError error) {
            // Out-of-memory goes to the app; any other exception is reported to the stream
            // handler.
            MainApp.showConfirmExit();
        } catch (Exception e) {
            streamHandler.reportError( e);
        }
    }

    /**
     * closed keeps run() from reporting the end of the stream as an error. The parser may still be
     * null if run() has not started.
     */
    public void markClosed() {
        closed = true;

        if( parser != null) {
            parser.stopParsing();
        }

        // The node worker of a closed stream has nothing more to deliver.
        streamHandler.halt();
    }

    /**
     * No null check, so call this only after run() has created the parser.
     */
    public void closeParser() {
        parser.stopParsing();
    }

    /**
     * Writes a node, as bytes or through the UTF-8 writer.
     */
    public void writeNode( XmlNode node ) throws IOException {
        if (writer == null ) {
            byte[] out = node.toBytes();

            output.write( out );
            output.flush();

            if( byteCounter != null) {
                byteCounter.addSentBytes( out.length);
            }
        }
        else {
            writeText( node.toString () );
        }
    }

    /**
     * Ends the stream and closes the streams.
     */
    public void disconnect() {
        // A failed end tag (a broken connection) still closes the streams; any later IOException
        // skips the closes after it.
        try {
            writeText( "</stream:stream>");
        }
        catch (IOException e) { }
        try {
            input.close();

            if( writer != null)
                writer.close();

            output.close();
        }
        catch (IOException e) { }
    }

    /**
     * Writes text, as bytes or through the UTF-8 writer.
     */
    public void writeText( String text)
        throws IOException
    {
        if( writer == null) {
            output.write( text.getBytes() );
        }
        else {
            writer.write( text);
            writer.flush();
        }

        // Counts text in the default encoding in both branches.
        if( byteCounter != null) {
            byteCounter.addSentBytes( text.getBytes().length);
        }
    }

    /**
     * Start of an element: creates the matching node.
     */
    public void onElementStart( String qName, Hashtable attrs )
    {
        if( qName.equals( "iq") ) {
            currentNode = new IqStanza( currentNode, attrs );
        }
        else if( ( qName.equals( "p") && ( currentNode == null) )
                || qName.equals( "presence")) {
            // "p" means presence only at top level. A nested "p" becomes a plain Node.
            currentNode = new PresenceStanza( currentNode, attrs );
        }
        else if( qName.equals( "message")) {
            currentNode = new MessageStanza( currentNode, attrs );
        }
        else if( qName.equals( "stream:stream")) {
            // The stream element creates no node, so currentNode stays as it was.
            streamHandler.deliverStreamOpen(attrs);
        }
        else {
            currentNode = new XmlNode( qName, currentNode, attrs );
        }
    }

    /**
     * End of an element: adds the node to its parent, or hands a
     * top-level node to the stream handler.
     */
    public void onElementEnd( String qName ) {
        // The stream's own end tag finds currentNode null and does nothing.
        if( currentNode != null) {
            XmlNode parent = currentNode.getParent();

            if( parent != null ) {
                parent.addChild( currentNode);
            } else {
                // Top-level nodes reach the handler only when closed, with all children attached.
                streamHandler.enqueue( currentNode);
            }

            currentNode = parent;
        }
    }

    /**
     * Text: appended to the current node.
     */
    public void onText( String data) {
        // Text outside any element is dropped.
        if( currentNode != null)
            currentNode.appendText( data);
    }
}
