package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The phone's own text editor, shown by MainApp.showTextInput in place of the canvas. OK hands
 * the text to the custom TextField row that asked for it, or else to the KeyHandler; Back tells
 * the KeyHandler null. Either way the canvas is shown again.
 */
public class TextInputScreen extends TextBox implements CommandListener {
    private final MainApp app;
    private final TextField field;
    private final KeyHandler handler;
    private final boolean optional;
    private final Command okCommand;
    private final Command backCommand;

    /**
     * A null leftLabel or rightLabel takes the default OK or Cancel text. When predictive is
     * false the phone's word prediction is switched off for this input.
     */
    public TextInputScreen(String title, String text, int maxSize, int constraints, MainApp app, TextField field, KeyHandler handler, boolean optional, String leftLabel, String rightLabel, boolean predictive) {
        super(title, null, maxSize > 0 ? maxSize : 250, checkConstraints(constraints, predictive));
        this.app = app;
        this.field = field;
        this.handler = handler;
        this.optional = optional;
        // The text is set after the constructor so a text longer than maxSize is cut instead of
        // throwing IllegalArgumentException.
        if (text != null) {
            if (text.length() > getMaxSize()) {
                text = text.substring(0, getMaxSize());
            }
            try {
                setString(text);
            } catch (IllegalArgumentException e) {
                // The text does not fit the constraints (e.g. letters in a numeric field).
            }
        }
        okCommand = new Command(leftLabel != null ? leftLabel : MainApp.getText(Strings.CMD_OK), Command.OK, 1);
        backCommand = new Command(rightLabel != null ? rightLabel : MainApp.getText(Strings.CMD_CANCEL), Command.BACK, 2);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * An unknown input kind falls back to ANY (TextBox would throw), keeping the modifier flags.
     */
    private static int checkConstraints(int constraints, boolean predictive) {
        int mask = javax.microedition.lcdui.TextField.CONSTRAINT_MASK;
        if ((constraints & mask) > javax.microedition.lcdui.TextField.DECIMAL) {
            constraints = (constraints & ~mask) | javax.microedition.lcdui.TextField.ANY;
        }
        if (!predictive) {
            constraints |= javax.microedition.lcdui.TextField.NON_PREDICTIVE;
        }
        return constraints;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String text = getString();
            // A required input for a KeyHandler ignores OK while it is empty, so the editor stays
            // open. A TextField may always be emptied.
            if (field == null && !optional && (text == null || text.trim().length() == 0)) {
                return;
            }
            app.showCanvas();
            if (field != null) {
                field.setText(text);
            } else if (handler != null) {
                handler.onTextEntered(text);
            }
        } else if (command == backCommand) {
            app.showCanvas();
            if (handler != null) {
                handler.onTextEntered(null);
            }
        }
        app.repaint();
    }
}
