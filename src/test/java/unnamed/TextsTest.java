package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Screen texts come from the resource file of their id's range through MainApp.getText. */
public class TextsTest {
    @Test
    public void titleMenuEntryAndDialogComeFromTheirFiles() {
        assertEquals("Options", MainApp.getText(Strings.TITLE_OPTIONS));
        assertEquals("Add contact", MainApp.getText(Strings.MENU_ADD_CONTACT));
        assertEquals("Calling Ann...", MainApp.getText(Strings.CALLING, "Ann"));
        assertEquals("Group Friends", MainApp.getText(Strings.TEXT_GROUP_TITLE, new String[] {"Friends"}));
    }

    @Test
    public void unknownIdsGiveEmptyTextAndIdsBelowOneGiveNull() {
        assertEquals("", MainApp.getText(15499));
        assertNull(MainApp.getText(0));
    }
}
