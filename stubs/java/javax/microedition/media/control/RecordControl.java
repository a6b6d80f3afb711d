/*
 * Stand-in for JSR-135's javax.microedition.media.control.RecordControl: the MicroEmulator 2.0.4
 * jar lacks it, so this declares (with the standard signatures) only the members the client
 * calls. On a real handset the platform's class is used instead.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
