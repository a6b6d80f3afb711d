package unnamed;

import java.util.Hashtable;

/**
 * Callbacks for a result table, an error text, or a status text.
 */
public interface ResultListener {
    public void onResult(String prefix, Hashtable ht);

    public void onElementEnd(String txt);

    public void onText(String txt);
}
