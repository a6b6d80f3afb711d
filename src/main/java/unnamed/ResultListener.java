package unnamed;

import java.util.Hashtable;

/**
 * Callbacks of the XML reader (ChatSession.parse): the start of an element with its attributes,
 * the end of an element, and text.
 */
public interface ResultListener {
    public void onElementStart(String name, Hashtable attributes);

    public void onElementEnd(String name);

    public void onText(String text);
}
