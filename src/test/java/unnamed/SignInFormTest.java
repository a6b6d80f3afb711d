package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The first start without a stored login: the account form, and Back leads to the sign-in form. */
public class SignInFormTest {
    @Test
    public void firstStartWithoutLoginOpensTheAccountFormAndBackLeadsToSignIn() throws Exception {
        MainApp app = Emulator.start();
        assertTrue(Emulator.firstScreen instanceof AccountForm);
        assertEquals(2, ((AccountForm) Emulator.firstScreen).getFormType());
        Emulator.press(MainApp.rskCode);
        assertEquals(3, ((AccountForm) app.getCurrentScreen()).getFormType());
    }
}
