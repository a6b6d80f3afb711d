package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.field;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Two clients of the chat server stand-in: ann is the program (signed in through its form, her
 * requests made through its session class as its screens make them), bob a raw socket client.
 */
public class ServerExchangesTest {
    private static final String ANN = "ann@chat.localhost", BOB = "bob@chat.localhost", ROOM = "lobby@conference.chat.localhost";
    private static ChatServer server;
    private static MainApp app;
    private static Capability ann;
    private static Bob bob;

    @BeforeClass
    public static void signInBoth() throws Exception {
        server = Emulator.startServer("ann", "bob");
        app = Emulator.start();
        ann = app.getActiveCapability();
        ann.setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
        assertTrue(Emulator.online(server, "ann"));
        bob = new Bob();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onlyNewTraffic() {
        bob.mark = bob.in.length();
    }

    @Test
    public void contactsAddEachOtherAndAuthorize() throws Exception {
        bob.send("<presence to='" + ANN + "' type='subscribe'/>");
        for (int i = 0; i < 100 && MainApp.getPendingContactCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, MainApp.getPendingContactCount());
        // Accepting the request, as the sign-in screen's pending request page does.
        ann.sendSubscription(7, BOB, "0", 0);
        ann.updateRosterItem(BOB, null, 0, null);
        ann.sendSubscription(5, BOB, "0", 0);
        bob.expect(tag("presence", "from", ANN, "type", "subscribe"));
        bob.send("<presence to='" + ANN + "' type='subscribed'/>");
        for (int i = 0; i < 100 && (app.findAccount(BOB) == null || app.findAccount(BOB).subscription != 3); i++) {
            Thread.sleep(50);
        }
        assertEquals(3, app.findAccount(BOB).subscription);
        assertEquals(Arrays.asList(BOB + " both"), server.getRoster("ann"));
        assertEquals(Arrays.asList(ANN + " both"), server.getRoster("bob"));
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        ann.sendMessage(new Account(BOB, "bob", null, "both", 0, null), "hi bob", 11, false);
        bob.expect(tag("message", "from", ANN + "/j2me", "type", "chat") + "<body>hi bob</body>");
        bob.send("<message to='" + ANN + "/j2me' type='chat'><body>hi ann</body></message>");
        assertTrue(waitForLine(BOB, "hi ann"));
    }

    @Test
    public void bothJoinOneRoomAndTalk() throws Exception {
        bob.send("<presence to='" + ROOM + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.expect(tag("status", "code", "201"));
        bob.send("<iq type='set' id='unlock' to='" + ROOM + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                + "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
        bob.expect(tag("iq", "id", "unlock", "type", "result"));
        // Joining as the chat room screen does: room info first, then the join.
        RosterEntry room = new RosterEntry("lobby");
        app.setActiveTransport(room);
        app.setCurrentJid(null);
        ann.setListener(app);
        ann.sendSubscribe(room.jid);
        bob.expect(tag("presence", "from", ROOM + "/ann"));
        bob.send("<message to='" + ROOM + "' type='groupchat'><body>hello room</body></message>");
        assertTrue(waitForLine("lobby", "hello room"));
        ann.sendText(room.jid, "hi all");
        bob.expect(tag("message", "from", ROOM + "/ann", "type", "groupchat") + "<body>hi all</body>");
    }

    @Test
    public void fileGoesFromAnnToBobInChunks() throws Exception {
        byte[] file = new byte[6000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        // Upload as the file screen and its send queue do: offer, chunks, close.
        Account[] to = { new Account(BOB, "bob", null, "both", 0, null) };
        ann.startFileTransfer(to, "notes.bin", String.valueOf(file.length), null, "t1", false, 0);
        ann.sendChunk("t1", Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, 0, 3000)), 0);
        ann.sendChunk("t1", Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, 3000, 6000)), 1);
        ann.finishTransfer("t1", to);
        assertArrayEquals(file, bob.download("chatapp:x:file", ANN));
    }

    @Test
    public void annAcceptsTheFileBobOffers() throws Exception {
        bob.send("<iq type='set' id='offer'><query xmlns='chatapp:iq:files' action='send' sid='s1' name='photo.jpg' size='3'>"
                + "<item jid='" + ANN + "'/></query></iq>");
        bob.send("<iq type='set' id='chunk'><data xmlns='http://jabber.org/protocol/ibb' sid='s1' seq='0'>AQID</data></iq>");
        bob.send("<iq type='set' id='close'><close xmlns='http://jabber.org/protocol/ibb' sid='s1'/></iq>");
        Vector files = MessageStore.getLog(6, false);
        for (int i = 0; i < 100 && files.isEmpty(); i++) {
            Thread.sleep(50);
            files = MessageStore.getLog(6, false);
        }
        MessageItem offer = (MessageItem) files.elementAt(0);
        assertEquals(BOB, offer.sender);
        final XmlNode[] reply = new XmlNode[1];
        // The log entry opens the file screen on a copy whose sender is the file id; its accept
        // button sends that id, with the screen as the listener of the reply.
        ann.setListener(new NodeListener() {
            public void onNodeAction(XmlNode node, int type) {
                reply[0] = node;
            }
        });
        ann.sendCancel(MessageItem.cloneItem(offer).sender);
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            Thread.sleep(50);
        }
        ann.setListener(app);
        assertEquals("accepted", ((IqStanza) reply[0]).getQuery().getAttribute("status"));
    }

    /** Whether the program's chat screen shows the line in the conversation named jid. */
    private static boolean waitForLine(String jid, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            ChatScreen screen = app.getChatScreen();
            if (screen != null) {
                ConversationView view = (ConversationView) field(ChatScreen.class, "chatModel").get(screen);
                Vector chats = view.getConversations();
                Vector lists = (Vector) field(ConversationView.class, "messageLists").get(view);
                for (int c = 0; c < chats.size(); c++) {
                    Object chat = chats.elementAt(c);
                    String id = chat instanceof Account ? ((Account) chat).jid : chat instanceof RosterEntry ? ((RosterEntry) chat).jid : null;
                    Vector lines = (Vector) lists.elementAt(c);
                    for (int l = 0; jid.equals(id) && l < lines.size(); l++) {
                        if (text.equals(((Item) lines.elementAt(l)).text)) {
                            return true;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A start tag with these attributes in any order (the stand-in writes double quotes). */
    static String tag(String name, String... attributes) {
        StringBuilder regex = new StringBuilder("<" + name);
        for (int i = 0; i < attributes.length; i += 2) {
            regex.append("(?=[^>]*\\s" + attributes[i] + "=\"" + Pattern.quote(attributes[i + 1]) + "\")");
        }
        return regex.append("[^>]*>").toString();
    }

    /** bob@chat.localhost/pc on a socket stream: iq:auth, roster, available presence. */
    static final class Bob {
        final Socket socket = new Socket("127.0.0.1", 5222);
        final Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        final StringBuffer in = new StringBuffer();
        /** Where expect starts looking. */
        int mark;

        Bob() throws Exception {
            this("bob", null, false);
        }

        /** Signs name in; with register set it first registers it (with the phone number, if given). */
        Bob(String name, String phone, boolean register) throws Exception {
            Thread reader = new Thread() {
                public void run() {
                    try {
                        Reader r = new InputStreamReader(socket.getInputStream(), "UTF-8");
                        char[] buffer = new char[4096];
                        for (int n; (n = r.read(buffer)) > 0;) {
                            in.append(buffer, 0, n);
                        }
                    } catch (java.io.IOException e) {
                        // closed
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
            expect("<stream:stream");
            if (register) {
                send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + name + "</username>"
                        + "<password>secret</password>" + (phone == null ? "" : "<phone>" + phone + "</phone>") + "</query></iq>");
                expect(tag("iq", "id", "reg", "type", "result"));
            }
            send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + name + "</username><password>secret</password>"
                    + "<resource>pc</resource></query></iq>");
            expect(tag("iq", "id", "auth", "type", "result"));
            send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq><presence/>");
        }

        void send(String xml) throws Exception {
            out.write(xml);
            out.flush();
        }

        void close() throws Exception {
            send("</stream:stream>");
            socket.close();
        }

        /** Fetches from the server the file of the next notice of this kind from sender, in chunks. */
        byte[] download(String kind, String sender) throws Exception {
            String id = expect("<x(?=[^>]*xmlns=\"" + kind + "\")(?=[^>]*from=\"" + sender + "\")[^>]*\\sid=\"([^\"]+)\"").group(1);
            send("<iq type='set' id='get'><query xmlns='chatapp:iq:files' action='get' id='" + id + "'/></iq>");
            java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
            Matcher step;
            do {
                step = expect("<iq(?=[^>]*type=\"set\")[^>]*\\sid=\"([^\"]+)\"[^>]*>(?:<open|<close|<data[^>]*>([^<]*)</data>)");
                mark = step.end();
                if (step.group(2) != null) {
                    got.write(Base64.getDecoder().decode(step.group(2)));
                }
                send("<iq type='result' id='" + step.group(1) + "'/>");
            } while (!step.group().endsWith("<close"));
            return got.toByteArray();
        }

        Matcher expect(String regex) throws Exception {
            Pattern pattern = Pattern.compile(regex);
            for (int i = 0; i < 100; i++) {
                Matcher m = pattern.matcher(in.toString());
                if (m.find(mark)) {
                    return m;
                }
                Thread.sleep(50);
            }
            fail("bob did not get " + regex + " in " + in.substring(mark));
            return null;
        }
    }
}
