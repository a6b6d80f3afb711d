package unnamed;

//-----------------------------------------------------------------------
// MessageListener -- Callback interface receiving the chosen template.
//-----------------------------------------------------------------------

public interface MessageListener {

/**
 * Passes the template chosen in ItemPicker to the listener; null when none was chosen.
 *
 * @param preset
 **/
    void onPresetChosen( Preset preset );
}
