package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The program's HTTP services on the .example hosts (the SMS password request and the map of a
 * location share), answered by the chat server stand-in's HTTP port acting as the JVM's HTTP
 * proxy, so the URLs stay as the program writes them; and the web pages the program hands to the
 * platform.
 */
public class HttpServicesTest {
    private static final String BOB_PHONE = "+31 20 555 0101";
    private static ChatServer server;
    private static MainApp app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        server = Emulator.startServer("ann");
        app = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void forgottenPasswordRequestShowsTheServiceAnswer() throws Exception {
        // bob registered with his number elsewhere; on this phone he asks for his password by SMS.
        new RawClient("bob", BOB_PHONE, true).close();
        assertTrue(smsRequestEndsWith(MainApp.getText(Strings.PASSWORD_SMS_SENT)));
        // The service does not answer: the user is told that the password could not be sent.
        System.setProperty("http.proxyPort", "1");
        try {
            assertTrue(smsRequestEndsWith(MainApp.getText(Strings.PASSWORD_SMS_FAILED)));
        } finally {
            System.setProperty("http.proxyPort", "8080");
        }
    }

    /** Asks for the password by SMS from the sign-in form's link; whether the notice then shows this text. */
    private static boolean smsRequestEndsWith(String text) throws Exception {
        app.showAccountForm(3);
        AccountForm login = (AccountForm) app.getCurrentScreen();
        login.selectItem((ConnectTask) Emulator.field(AccountForm.class, "smsPasswordLink").get(login));
        Emulator.press(Emulator.FIRE);
        AccountForm phone = (AccountForm) app.getCurrentScreen();
        assertEquals(5, phone.getFormType());
        ((TextField) Emulator.field(AccountForm.class, "phoneField").get(phone)).setText("+31205550101");
        Emulator.press(MainApp.lskCode);
        return Emulator.waitFor(() -> app.getCurrentScreen() instanceof InfoScreen
                && text.equals(((InfoScreen) app.getCurrentScreen()).message));
    }

    @Test
    public void contactsMapOpensAndZooms() throws Exception {
        signIn();
        RawClient bob = new RawClient("bob2", null, true);
        bob.send("<iq type='set' id='loc1' to='ann@chat.localhost'><query xmlns='chatapp:iq:location' jid='ann@chat.localhost'>"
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
        assertEquals(10, ((Integer) Emulator.field(MapImageScreen.class, "zoomLevel").get(map)).intValue());

        Emulator.press(Emulator.UP);
        Image zoomed = waitForImage(map, first);
        assertNotSame(first, zoomed);
        assertFalse("the map follows the zoom", Arrays.equals(pixels(first), pixels(zoomed)));
        assertEquals(11, ((Integer) Emulator.field(MapImageScreen.class, "zoomLevel").get(map)).intValue());
        bob.close();
    }

    /**
     * Job 48: Help (Options, My account) and "Rate this application" (main menu) open their pages through the
     * platform after the question the contact-us link asks; the program stays, signed in.
     */
    @Test
    public void webPagesOpenThroughThePlatformAndTheProgramStays() throws Exception {
        signIn();
        Vector<String> requested = Emulator.platformRequests();
        Emulator.mainMenu("Options", "My account", "Help");
        openAsked(requested, "http://services.messenger.example/redir/mobile/page6");
        Emulator.mainMenu("Rate this application");
        openAsked(requested, "http://services.messenger.example/redir/mobile/rate");
        Thread.sleep(2500); // the time the WAP client's launcher gave the browser before it signed out
        assertTrue(app.isLoggedIn() && app.getCurrentScreen() instanceof ContactListScreen);
    }

    /** The question (info 54) answered with the left key; the platform gets the url. */
    private static void openAsked(Vector<String> requested, String url) throws Exception {
        assertTrue(Emulator.waitFor(() -> app.getCurrentScreen() instanceof InfoScreen && InfoScreen.getMode((InfoScreen) app.getCurrentScreen()) == 54));
        Emulator.press(MainApp.lskCode);
        assertTrue(url, Emulator.waitFor(() -> requested.contains(url)));
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static Image waitForImage(MapImageScreen map, Image old) throws Exception {
        Image image = null;
        for (int i = 0; i < 100 && (image == null || image == old); i++) {
            Thread.sleep(50);
            image = (Image) Emulator.field(MapImageScreen.class, "mapImage").get(map);
        }
        return image;
    }

    private static void signIn() throws Exception {
        if (app.isLoggedIn()) {
            app.showMainScreen();
            return;
        }
        app.getActiveCapability().setConnectionMode(1);
        assertTrue(Emulator.signIn(app, "ann", "secret"));
    }

}
