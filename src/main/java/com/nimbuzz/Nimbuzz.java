package com.nimbuzz;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.MainApp;

/**
 * The MIDlet: creates the controller once and hands the life-cycle calls to it. The static
 * members answer for the device: its resources, its version and language, and what it offers.
 */
public class Nimbuzz extends MIDlet {
    private static Nimbuzz instance;
    private MainApp app;

    public static Nimbuzz getInstance() {
        return instance;
    }

    protected void startApp() {
        if (app != null) {
            app.onResume();
            return;
        }
        instance = this;
        app = new MainApp(this);
        app.onStartup();
    }

    protected void pauseApp() {
        if (app != null) {
            app.onFocusChanged(false);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (app != null) {
            app.onDestroy();
        }
    }

    /** Ends the MIDlet: the controller's destroy handler runs, then the host is told. */
    public static void quit() {
        if (instance != null) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }

    public static void quitApp() {
        quit();
    }

    public static void closeApp() {
        quit();
    }

    /** Starts the sign-off; the controller ends the MIDlet once the connection is closed. */
    public static void shutdown() {
        MainApp.getInstance().exitApplication();
    }

    /** Called once the sign-in has finished and the contact list is about to show. */
    public static void onLogin() {
    }

    public static InputStream getResourceAsStream(String name) {
        return Nimbuzz.class.getResourceAsStream(name);
    }

    public static InputStream getResourceStream(String name) {
        return getResourceAsStream(name);
    }

    /** The image at the resource path, or null when it is missing or can't be read. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** MIDlet-Version of the manifest or JAD. */
    public static String getVersion() {
        String version = instance == null ? null : instance.getAppProperty("MIDlet-Version");
        return version == null ? "1.0.0" : version;
    }

    /** The two-letter language of microedition.locale, "en" when the host sets none. */
    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    /** Calls are placed through platformRequest("tel:..."); MIDP 2.0 hosts take it. */
    public static boolean canPlaceCalls() {
        return instance != null;
    }

    /** The phone book (JSR-75 PIM) is there. */
    public static boolean hasContactInfo() {
        return System.getProperty("microedition.pim.version") != null;
    }

    /** Voice calls need audio capture on the host. */
    public static boolean isVoipEnabled() {
        return "true".equals(System.getProperty("supports.audio.capture"));
    }

    /** Group calls ride on the same voice support. */
    public static boolean isFeatureOn() {
        return isVoipEnabled();
    }

    /** The camera: the host offers snapshot encodings. */
    public static boolean isCaptureEnabled() {
        String encodings = System.getProperty("video.snapshot.encodings");
        return encodings != null && encodings.length() > 0;
    }

    /** Profiles are read from the server, which every host reaches. */
    public static boolean isProfileSupported() {
        return true;
    }
}
