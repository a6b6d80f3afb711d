package unnamed;

import java.util.Vector;

//-----------------------------------------------------------------------
// ActionListener -- Results of the phone-side helpers (phone-book
// picker, file browser, camera snapshot, audio recorder).
//-----------------------------------------------------------------------

public interface ActionListener {

/**
 * Passes the items picked in a list (for example phone numbers); type
 * says what the pick was for (3 = invite).
 */
    void onItems(int type, Vector items);

/**
 * Passes the item chosen at index (for example a file in the browser).
 */
    void onItemSelected(int index, MessageItem item);

/**
 * Passes the phone-book entries read from the device.
 */
    void onEntries(ChatSession[] entries);

/**
 * Passes captured data (a snapshot).
 */
    void onCaptured(byte[] data);

/**
 * Passes recorded data and its length in time.
 */
    void onRecorded(byte[] data, long duration);

/**
 * Reports a capture or recording error; notify says whether the user
 * should be told.
 */
    void onMediaError(Exception e, boolean notify);

/**
 * Reports an error of the phone-book or file access (usually a
 * SecurityException).
 */
    void onSecurityError(Exception e);

/**
 * Reports that a capture or recording ran out of time.
 */
    void onTimeout();
}
