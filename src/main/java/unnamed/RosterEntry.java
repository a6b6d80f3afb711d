package unnamed;

//-----------------------------------------------------------------------
// RosterEntry -- an entry identified by its jid
//-----------------------------------------------------------------------

public class RosterEntry {

    public String   jid;
    public String   status  = "none";
    public boolean  hasStatusMessage;
    public String   statusMessage = "none";
    public boolean  available;

    public RosterEntry( String jid){
        this.jid = jid;
    }

    /**
     * True when both entries have the same jid.
     */
    public boolean hasSameJid( RosterEntry aContactStatus) {
        // Compares jids only. Throws if this jid is null or the other entry is null.
        return jid.equals( aContactStatus.jid);
    }
}
