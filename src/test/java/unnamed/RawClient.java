package unnamed;

import static org.junit.Assert.fail;
import static unnamed.Emulator.tag;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A raw socket client of the chat server stand-in, bob@chat.localhost/pc unless named: iq:auth, roster, available presence. */
final class RawClient {
    final Socket socket = new Socket("127.0.0.1", 5222);
    final Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    /**
     * Only the reader thread appends here and nothing is ever removed, so every search can rescan
     * all traffic received since the connection opened.
     */
    final StringBuffer in = new StringBuffer();
    /** Where expect starts looking. */
    int mark;
    final String jid;

    RawClient() throws Exception {
        this("bob", null, false);
    }

    /** Signs name in; with register set it first registers it (with the phone number, if given). */
    RawClient(String name, String phone, boolean register) throws Exception {
        jid = name + "@chat.localhost";
        Thread reader = new Thread() {
            public void run() {
                try {
                    Reader r = new InputStreamReader(socket.getInputStream(), "UTF-8");
                    char[] buffer = new char[4096];
                    // read returns -1 at end of stream, which ends the loop; an IOException from a
                    // closed socket is dropped silently.
                    for (int n; (n = r.read(buffer)) > 0;) {
                        in.append(buffer, 0, n);
                    }
                } catch (java.io.IOException e) {
                    // closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        // Each request waits for its reply before the next one goes out, so registration is
        // finished before authentication starts.
        expect("<stream:stream");
        if (register) {
            send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + name + "</username>"
                    + "<password>secret</password>" + (phone == null ? "" : "<phone>" + phone + "</phone>") + "</query></iq>");
            expect(tag("iq", "id", "reg", "type", "result"));
        }
        send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + name + "</username><password>secret</password>"
                + "<resource>pc</resource></query></iq>");
        expect(tag("iq", "id", "auth", "type", "result"));
        // Neither the roster reply nor any presence is awaited here.
        send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq><presence/>");
    }

    void send(String xml) throws Exception {
        out.write(xml);
        out.flush();
    }

    void close() throws Exception {
        send("</stream:stream>");
        socket.close();
    }

    /** Fetches from the server the file of the next notice of this kind from sender, in chunks. */
    byte[] download(String kind, String sender) throws Exception {
        // The lookaheads accept the xmlns and from attributes in either order before id, and group
        // 1 holds the notice's id.
        String id = expect("<x(?=[^>]*xmlns=\"" + kind + "\")(?=[^>]*from=\"" + sender + "\")[^>]*\\sid=\"([^\"]+)\"").group(1);
        send("<iq type='set' id='get'><query xmlns='chatapp:iq:files' action='get' id='" + id + "'/></iq>");
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        Matcher step;
        do {
            // Group 1 is the id of the set iq to acknowledge; group 2 is set only for a data
            // chunk. Moving mark past each match stops the next search from finding the same step
            // again.
            step = expect("<iq(?=[^>]*type=\"set\")[^>]*\\sid=\"([^\"]+)\"[^>]*>(?:<open|<close|<data[^>]*>([^<]*)</data>)");
            mark = step.end();
            if (step.group(2) != null) {
                got.write(Base64.getDecoder().decode(step.group(2)));
            }
            send("<iq type='result' id='" + step.group(1) + "'/>");
        } while (!step.group().endsWith("<close"));
        return got.toByteArray();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), matching from mark; mark itself is
     * not moved here.
     */
    Matcher expect(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 200; i++) {
            Matcher m = pattern.matcher(in.toString());
            if (m.find(mark)) {
                return m;
            }
            Thread.sleep(50);
        }
        // fail throws, so this null is never returned.
        fail("bob did not get " + regex + " in " + in.substring(mark));
        return null;
    }
}
