package unnamed;

//-----------------------------------------------------------------------
// MessageListener -- Callback interface receiving an item.
//-----------------------------------------------------------------------

public interface MessageListener {

/**
 * Passes an item to the listener.
 *
 * @param message
 **/
    void onMessage( Preset message );
}
