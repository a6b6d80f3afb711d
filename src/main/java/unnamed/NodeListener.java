package unnamed;

//-----------------------------------------------------------------------
// NodeListener -- Callback interface receiving a node and a code.
//-----------------------------------------------------------------------

public interface NodeListener {

/**
 * Passes a node with a code.
 */
    void onNodeAction(XmlNode node, int type);
}
