package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sign-in form: keys move the focus over its rows and a text field edits through the text box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first-start test sees the start screens
public class SignInFormTest {
    @Test
    public void firstStartWithoutLoginOpensTheAccountFormAndBackLeadsToSignIn() throws Exception {
        MainApp app = Emulator.start();
        assertTrue(Emulator.firstScreen instanceof AccountForm);
        assertEquals(2, ((AccountForm) Emulator.firstScreen).getFormType());
        app.keyPressed(MainApp.rskCode);
        assertEquals(3, ((AccountForm) app.getCurrentScreen()).getFormType());
    }

    @Test
    public void textFieldTakesTheTypedUserName() throws Exception {
        MainApp app = Emulator.start();
        app.showAccountForm(3);
        ListScreen2 form = app.getCurrentScreen();
        assertTrue(form instanceof AccountForm);
        TextField user = (TextField) form.items[0];
        app.keyPressed(Emulator.FIRE);
        Display display = Display.getDisplay(com.nimbuzz.Nimbuzz.getInstance());
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof TextInputScreen); i++) {
            Thread.sleep(50);
        }
        TextInputScreen box = (TextInputScreen) display.getCurrent();
        box.setString("ann");
        box.commandAction(okCommand(box), box);
        assertEquals("ann", user.getText());
    }

    private static Command okCommand(TextInputScreen box) throws Exception {
        java.lang.reflect.Field f = TextInputScreen.class.getDeclaredField("okCommand");
        f.setAccessible(true);
        return (Command) f.get(box);
    }
}
