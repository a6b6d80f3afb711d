package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Records saved through MessageStore in MicroEmulator's file record store come back after the
 * MIDlet restarts: a first JVM (main below) saves them and ends the MIDlet, this JVM starts it again
 * on the same store folder and reads them.
 */
public class RecordStoreTest {
    @Test
    public void savedRecordsComeBackAfterRestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        try {
            File log = new File(home, "first-run.log");
            Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    RecordStoreTest.class.getName(), home.getPath())
                    .redirectErrorStream(true).redirectOutput(log).start();
            boolean ended = first.waitFor(60, TimeUnit.SECONDS);
            if (!ended) {
                first.destroyForcibly();
            }
            assertEquals(new String(Files.readAllBytes(log.toPath())), 0, ended ? first.exitValue() : -1);

            Emulator.startWithFileStore(home);
            assertSameFields(settings(), MessageStore.loadSettings(), DelayedAction.class.getFields());
            assertSameFields(login(), MessageStore.loadLogin(), LoginInfo.class.getFields());
            Vector entries = MessageStore.getLog(6, false);
            assertEquals(1, entries.size());
            MessageItem entry = (MessageItem) entries.elementAt(0);
            assertSameFields(logEntry(), entry, fields(MessageItem.class,
                    "kind sender address text timeText displayText detail subtitle entryId timestamp composing lineHeight"));
            assertEquals("Call me", MessageStore.getMessageText(6, entry.top));
            Vector templates = MessageStore.loadTemplates();
            assertEquals(2, templates.size());
            assertSameFields(new Preset("1", "On my way"), templates.elementAt(0), Preset.class.getFields());
            assertSameFields(new Preset("2", "Later"), templates.elementAt(1), Preset.class.getFields());
        } finally {
            deleteAll(home);
        }
    }

    /** The first run: saves through MessageStore under the folder args[0], ends the MIDlet, exits. */
    public static void main(String[] args) throws Exception {
        Emulator.startWithFileStore(new File(args[0]));
        MessageStore.saveSettings(settings());
        MessageStore.saveLogin(login());
        MessageStore.addLogEntry(6, logEntry(), "Call me");
        MessageStore.saveTemplate(new Preset("", "On my way"));
        MessageStore.saveTemplate(new Preset("", "Later"));
        com.nimbuzz.Nimbuzz.quit();
        System.exit(0);
    }

    /** Not the defaults; connectionType 3 makes the restart wait on a screen instead of connecting. */
    private static DelayedAction settings() {
        DelayedAction s = new DelayedAction(true, false, 71, 1601, 3, 150, 90, 2, "Busy", "ann",
                false, true, "Ann", false, false, "name", 3, 2, 4, true, false, "1.2.3", true, false,
                true, "en", false, true, false, false);
        s.introShown = true; // the intro has been shown (InfoScreen, MainApp.showIntro)
        return s;
    }

    private static LoginInfo login() {
        LoginInfo login = new LoginInfo("ann", "secret", "chat.localhost", true);
        login.accountType = 2;
        login.status = 4;
        login.statusMessage = "In a meeting";
        login.nickname = "Annie";
        login.avatar = "a1";
        return login;
    }

    /** A voicemail entry as MainApp.onVoicemail builds it. */
    private static MessageItem logEntry() {
        MessageItem e = new MessageItem(0, "bob@chat.localhost", "Bob", "20260102T10:30", "sub", false, 2);
        e.entryId = "m7";
        e.kind = 6; // what addLogEntry gives an entry of log 6 that has no kind
        e.timestamp = 1767349800000L;
        e.detail = "Call me";
        return e;
    }

    private static Field[] fields(Class<?> c, String names) throws Exception {
        String[] n = names.split(" ");
        Field[] f = new Field[n.length];
        for (int i = 0; i < n.length; i++) {
            f[i] = c.getField(n[i]);
        }
        return f;
    }

    private static void assertSameFields(Object expected, Object actual, Field[] fields) throws Exception {
        assertNotNull(actual);
        for (Field f : fields) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
