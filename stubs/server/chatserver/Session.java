// One connected client of the stand-in chat server: a socket stream or an HTTP-bind session.
package chatserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the server knows of one client connection: who logged in on it, its resource and its
 * last available presence. Stanzas for the client go through deliver().
 */
abstract class Session {
    final ChatServer server;
    /** The logged-in user name (lower case), null before authentication. */
    String user;
    String resource;
    /** The last available presence broadcast by this session (null while unavailable). */
    Xml presence;
    int priority;
    /** Set once the client asked for its roster: roster pushes go only to such sessions. */
    boolean rosterRequested;
    /** Set after the first available presence of the session. */
    boolean sentInitialPresence;
    boolean closed;
    /** The client's version, from its caps or its upgrade query (for the session's upgrade check). */
    String clientVersion;
    /** Open in-band downloads to this client, by the iq id the client must answer. */
    final List<Files.Download> downloads = new ArrayList<Files.Download>();

    Session(ChatServer server) {
        this.server = server;
    }

    String bareJid() {
        return user + "@" + server.domain;
    }

    String fullJid() {
        return bareJid() + "/" + resource;
    }

    boolean isAvailable() {
        return user != null && presence != null && !closed;
    }

    /** Replies still being filled in by a handler; they go out before the next stanza or at its end. */
    private final List<Xml> replies = new ArrayList<Xml>();

    /** Sends one stanza (after the replies waiting). */
    final void deliver(Xml stanza) {
        flush();
        send(stanza);
    }

    /** A reply the handler goes on filling in; it is sent by the next deliver or by flush. */
    final void reply(Xml stanza) {
        replies.add(stanza);
    }

    final void flush() {
        if (!replies.isEmpty()) {
            List<Xml> out = new ArrayList<Xml>(replies);
            replies.clear();
            for (Xml x : out) {
                send(x);
            }
        }
    }

    /** Writes one stanza (or queues it for the next HTTP-bind response). */
    abstract void send(Xml stanza);

    /** Ends the connection from the server side. */
    abstract void close();

    /**
     * The socket form: an XMPP stream on a TCP connection, read on its own thread and written by
     * another one (so a client that stops reading never blocks the server).
     */
    static final class Stream extends Session implements Runnable {
        private final Socket socket;
        private OutputStream out;
        private final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();
        private static final String END = new String("end");

        Stream(ChatServer server, Socket socket) {
            super(server);
            this.socket = socket;
        }

        public void run() {
            try {
                out = socket.getOutputStream();
                Thread writer = new Thread(new Runnable() {
                    public void run() {
                        writeLoop();
                    }
                }, "chatserver-stream-writer");
                writer.setDaemon(true);
                writer.start();
                Xml.In in = new Xml.In(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String name = in.header();
                if (name == null || !name.equals("stream:stream")) {
                    return;
                }
                StringBuilder head = new StringBuilder();
                head.append("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"")
                        .append(Xml.escape(server.domain)).append("\" id=\"").append(server.newId("s"))
                        .append("\" version=\"1.0\">");
                Xml features = new Xml("stream:features");
                features.add("auth", "http://jabber.org/features/iq-auth");
                features.add("register", "http://jabber.org/features/iq-register");
                head.append(features);
                write(head.toString());
                Xml stanza;
                while ((stanza = in.element()) != null) {
                    server.handle(this, stanza);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                server.gone(this);
                close();
            }
        }

        private void write(String text) {
            outgoing.add(text);
        }

        private void writeLoop() {
            try {
                while (true) {
                    String text = outgoing.take();
                    if (text == END) {
                        break;
                    }
                    out.write(text.getBytes("UTF-8"));
                    out.flush();
                }
            } catch (IOException e) {
                // the client went away
            } catch (InterruptedException e) {
                // stop
            }
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }

        void send(Xml stanza) {
            if (!closed) {
                write(stanza.toString());
            }
        }

        void close() {
            if (!closed) {
                closed = true;
                if (out == null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    return;
                }
                write("</stream:stream>");
                outgoing.add(END);
            }
        }
    }
}
