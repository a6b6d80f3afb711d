package unnamed;

import static org.junit.Assert.*;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The program's HTTP services on the .example hosts (the SMS password request and the map of a
 * location share), answered by the chat server stand-in's HTTP port acting as the JVM's HTTP
 * proxy, so the URLs stay as the program writes them.
 */
public class HttpServicesTest {
    private static final String BOB_PHONE = "+31 20 555 0101";
    private static ChatServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        server = new ChatServer("127.0.0.1", 5222, 8080, "localhost");
        server.addUser("ann", "secret");
        server.start();
        app = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void forgottenPasswordRequestShowsTheServiceAnswer() throws Exception {
        // bob registered with his number elsewhere; on this phone he asks for his password by SMS.
        new RawClient("bob", BOB_PHONE).close();
        app.showAccountForm(3);
        AccountForm login = (AccountForm) app.getCurrentScreen();
        login.selectItem((ConnectTask) field(AccountForm.class, "flagBox", login));
        app.keyPressed(Emulator.FIRE);
        AccountForm phone = (AccountForm) app.getCurrentScreen();
        assertEquals(5, phone.getFormType());
        ((TextField) field(AccountForm.class, "codeField", phone)).setText("+31205550101");
        app.keyPressed(MainApp.lskCode);
        String shown = "";
        String sent = MainApp.getText(Strings.INFO_ALERT);
        for (int i = 0; i < 100 && !shown.equals(sent); i++) {
            Thread.sleep(50);
            if (app.getCurrentScreen() instanceof InfoScreen) {
                shown = ((InfoScreen) app.getCurrentScreen()).message2;
            }
        }
        assertEquals(sent, shown);
    }

    @Test
    public void contactsMapOpensAndZooms() throws Exception {
        signIn();
        RawClient bob = new RawClient("bob2", null);
        bob.send("<iq type='set' id='loc1' to='ann@localhost'><query xmlns='chatapp:iq:location' jid='ann@localhost'>"
                + "<nick>Bob</nick><lat>52.3702</lat><lng>4.8952</lng><accuracy>23.4</accuracy></query></iq>");
        MapImageScreen map = null;
        for (int i = 0; i < 100 && map == null; i++) {
            Thread.sleep(50);
            if (app.getCurrentScreen() instanceof MapImageScreen) {
                map = (MapImageScreen) app.getCurrentScreen();
            }
        }
        assertNotNull("no map screen", map);
        Image first = waitForImage(map, null);
        assertNotNull("the map was not loaded", first);
        assertEquals(map.width, first.getWidth());
        assertEquals(10, ((Integer) field(MapImageScreen.class, "zoomLevel", map)).intValue());

        app.keyPressed(Emulator.UP);
        Image zoomed = waitForImage(map, first);
        assertNotSame(first, zoomed);
        assertEquals(11, ((Integer) field(MapImageScreen.class, "zoomLevel", map)).intValue());
        bob.close();
    }

    private static Image waitForImage(MapImageScreen map, Image old) throws Exception {
        Image image = null;
        for (int i = 0; i < 100 && (image == null || image == old); i++) {
            Thread.sleep(50);
            image = (Image) field(MapImageScreen.class, "mapImage", map);
        }
        return image;
    }

    private static void signIn() throws Exception {
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
    }

    private static Object field(Class type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A socket client: registers name (with a phone number, if given), signs in, is available. */
    static final class RawClient {
        final Socket socket = new Socket("127.0.0.1", 5222);
        final Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        final StringBuffer in = new StringBuffer();

        RawClient(String name, String phone) throws Exception {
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
            send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + name + "</username>"
                    + "<password>secret</password>" + (phone == null ? "" : "<phone>" + phone + "</phone>") + "</query></iq>");
            expect("id=\"reg\"");
            send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + name + "</username>"
                    + "<password>secret</password><resource>pc</resource></query></iq>");
            expect("id=\"auth\"");
            send("<presence/>");
        }

        void send(String xml) throws Exception {
            out.write(xml);
            out.flush();
        }

        void expect(String text) throws Exception {
            for (int i = 0; i < 100 && in.indexOf(text) < 0; i++) {
                Thread.sleep(50);
            }
            assertTrue("no " + text + " in " + in, in.indexOf(text) >= 0);
        }

        void close() throws Exception {
            send("</stream:stream>");
            socket.close();
        }
    }
}
