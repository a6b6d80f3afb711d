package unnamed;

//-----------------------------------------------------------------------
// ValueListener -- Callback interface receiving an int value.
//-----------------------------------------------------------------------

public interface ValueListener {

/**
 * Passes a value to the listener.
 *
 * @param value      The value.
 **/
    void onValue(int value);
}
