package unnamed;

//-----------------------------------------------------------------------
// RosterEntry -- an entry identified by its jid
//-----------------------------------------------------------------------

public class RosterEntry {

    public String   jid;
    public String   role  = "none";
    public boolean  hasStatusMessage;
    public String   affiliation = "none";
    public boolean  joined;

    public RosterEntry( String jid){
        this.jid = jid;
    }

    /**
     * True when both entries have the same jid.
     */
    public boolean hasSameJid( RosterEntry other) {
        // Compares jids only. Throws if this jid is null or the other entry is null.
        return jid.equals( other.jid);
    }
}
