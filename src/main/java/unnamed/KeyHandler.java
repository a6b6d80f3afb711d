package unnamed;

/**
 * Receives the text typed into a TextInputScreen shown by MainApp.showTextInput without a
 * TextField to fill.
 */
public interface KeyHandler {
    /**
     * Called with the entered text, or with null when the input was cancelled.
     */
    void onTextEntered(String text);
}
