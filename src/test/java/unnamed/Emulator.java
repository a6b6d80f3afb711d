package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test run in MicroEmulator without a display, as the README does. */
final class Emulator {
    static final int UP = -1, DOWN = -2, FIRE = -5;
    /** The screen the program showed once its start was over. */
    static ListScreen2 firstScreen;

    private Emulator() {
    }

    static synchronized MainApp start() throws InterruptedException {
        if (MainApp.getInstance() == null) {
            System.setProperty("java.awt.headless", "true");
            Thread thread = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "com.nimbuzz.Nimbuzz", "--propertiesjad", "app.jad"});
                }
            };
            thread.setDaemon(true);
            thread.start();
            // The start is over once the MIDlet has put its canvas and a first screen on the display.
            for (int i = 0; i < 200 && (com.nimbuzz.Nimbuzz.getInstance() == null
                    || Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance()).getCurrent() == null
                    || MainApp.getInstance().getCurrentScreen() == null); i++) {
                Thread.sleep(50);
            }
            firstScreen = MainApp.getInstance().getCurrentScreen();
        }
        return MainApp.getInstance();
    }
}
