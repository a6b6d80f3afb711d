// Stand-in: the HTTP side of the stand-in chat server: XEP-0124/0206 HTTP binding (polling) on
// /http-bind/, the SMS password request of the login form and the map images of location shares.
// Run as the JVM's HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<httpPort>) it also
// answers the program's absolute URLs (http://www.chatservice.example/..., http://maps.example/...).
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A minimal HTTP/1.1 server (one request per connection, as the client sends "Connection:
 * close"). Every POST body is handled at once and answered at once with what is queued for the
 * session: the client asks wait="0" hold="0", so nothing is ever held.
 */
final class HttpBind implements Runnable {
    static final String NS_BIND = "http://jabber.org/protocol/httpbind";
    /** The polling interval given to clients, in seconds. */
    static final int POLLING = 2;
    /** A session that has not posted for this long is closed, in seconds. */
    static final int INACTIVITY = 60;

    private final ChatServer server;
    private final ServerSocket listener;
    private final Map<String, Bosh> sessions = new HashMap<String, Bosh>();

    HttpBind(ChatServer server, ServerSocket listener) {
        this.server = server;
        this.listener = listener;
    }

    /** One HTTP-bind session; its stanzas wait in a queue for the client's next request. */
    final class Bosh extends Session {
        final String sid;
        final List<Xml> queue = new ArrayList<Xml>();
        long lastSeen = System.currentTimeMillis();

        Bosh(String sid) {
            super(HttpBind.this.server);
            this.sid = sid;
        }

        void send(Xml stanza) {
            synchronized (queue) {
                if (!closed) {
                    queue.add(stanza);
                }
            }
        }

        void close() {
            closed = true;
            synchronized (sessions) {
                sessions.remove(sid);
            }
        }

        String drain() {
            StringBuilder sb = new StringBuilder("<body xmlns=\"" + NS_BIND + "\"");
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return sb.append("/>").toString();
                }
                sb.append('>');
                for (Xml x : queue) {
                    x.write(sb);
                }
                queue.clear();
            }
            return sb.append("</body>").toString();
        }
    }

    public void run() {
        Thread reaper = new Thread(new Runnable() {
            public void run() {
                reap();
            }
        }, "chatserver-bosh-reaper");
        reaper.setDaemon(true);
        reaper.start();
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "chatserver-http");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Closes the sessions whose client stopped polling. */
    private void reap() {
        while (!listener.isClosed()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                return;
            }
            List<Bosh> idle = new ArrayList<Bosh>();
            synchronized (sessions) {
                for (Iterator<Bosh> it = sessions.values().iterator(); it.hasNext();) {
                    Bosh b = it.next();
                    if (System.currentTimeMillis() - b.lastSeen > INACTIVITY * 1000L) {
                        idle.add(b);
                    }
                }
            }
            for (Bosh b : idle) {
                server.gone(b);
                b.close();
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            String requestLine = line(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String h;
            while ((h = line(in)) != null && h.length() > 0) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            byte[] body = readBody(in, headers);
            // A proxy request names the whole URL ("GET http://maps.example/map/?... HTTP/1.1").
            if (target.regionMatches(true, 0, "http://", 0, 7)) {
                int slash = target.indexOf('/', 7);
                target = slash == -1 ? "/" : target.substring(slash);
            }
            String path = target;
            String queryString = "";
            int q = target.indexOf('?');
            if (q != -1) {
                path = target.substring(0, q);
                queryString = target.substring(q + 1);
            }
            OutputStream out = socket.getOutputStream();
            if (path.equals("/http-bind/") || path.equals("/http-bind")) {
                if (!method.equals("POST")) {
                    respond(out, 405, "text/plain", "POST only");
                } else {
                    bind(out, new String(body, "UTF-8"));
                }
            } else if (path.endsWith("/retrievePasswordSMS.php")) {
                String number = param(queryString, "phonenumber");
                String result = server.passwordBySms(number);
                respond(out, 200, "text/xml; charset=utf-8", result == null ? "<error>unknown number</error>" : "<result>" + Xml.escape(result) + "</result>");
            } else if (path.equals("/map/") || path.equals("/map")) {
                map(out, queryString);
            } else {
                respond(out, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void bind(OutputStream out, String text) throws IOException {
        Xml body;
        try {
            body = Xml.parse(text);
        } catch (IOException e) {
            body = null;
        }
        if (body == null || !body.name.equals("body")) {
            respond(out, 400, "text/plain", "bad request");
            return;
        }
        String sid = body.attr("sid");
        if (sid == null) {
            // Session creation. authid comes at once: the client polls until it sees one.
            Bosh b = new Bosh(server.newId("sid"));
            synchronized (sessions) {
                sessions.put(b.sid, b);
            }
            server.opened(b);
            Xml reply = new Xml("body", NS_BIND).attr("sid", b.sid).attr("wait", "0").attr("hold", "0").attr("requests", "1")
                    .attr("polling", String.valueOf(POLLING)).attr("inactivity", String.valueOf(INACTIVITY))
                    .attr("authid", server.newId("a")).attr("from", server.domain).attr("ver", "1.6");
            respond(out, 200, "text/xml; charset=utf-8", reply.toString());
            return;
        }
        Bosh b;
        synchronized (sessions) {
            b = sessions.get(sid);
        }
        if (b == null || b.closed) {
            respond(out, 404, "text/plain", "unknown session");
            return;
        }
        b.lastSeen = System.currentTimeMillis();
        for (Xml stanza : body.children) {
            server.handle(b, stanza);
        }
        if ("terminate".equals(body.attr("type"))) {
            server.gone(b);
            b.close();
            respond(out, 200, "text/xml; charset=utf-8", new Xml("body", NS_BIND).attr("type", "terminate").toString());
            return;
        }
        respond(out, 200, "text/xml; charset=utf-8", b.drain());
    }

    /**
     * The map of a location: a PNG of the requested w x h, for zoom z 1..17 (lt and lg must be
     * there, a, the accuracy in metres, may be empty). The world is laid out as in Web Mercator,
     * 256 x 2^z pixels wide; the image is the w x h page of it that holds the location: the
     * 256-pixel tile grid in grey, the location a red marker, and its accuracy a circle.
     */
    private static void map(OutputStream out, String query) throws IOException {
        int w = number(param(query, "w"), 1, 2048);
        int h = number(param(query, "h"), 1, 2048);
        int z = number(param(query, "z"), 1, 17);
        if (w < 0 || h < 0 || z < 0 || param(query, "lt") == null || param(query, "lg") == null) {
            respond(out, 400, "text/plain", "w, h (1..2048), z (1..17), lt and lg are required");
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        double lat, lng, accuracy;
        try {
            lat = Math.max(-85, Math.min(85, Double.parseDouble(param(query, "lt"))));
            lng = Double.parseDouble(param(query, "lg"));
            accuracy = param(query, "a") == null || param(query, "a").length() == 0 ? 0 : Double.parseDouble(param(query, "a"));
        } catch (NumberFormatException e) {
            respond(out, 400, "text/plain", "lt, lg and a are numbers");
            return;
        }
        double world = 256.0 * (1 << z);
        long x = (long) ((lng + 180) / 360 * world);
        long y = (long) ((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * world);
        // the page's top left corner in the world, and the location on the page
        long left = x - x % w, top = y - y % h;
        int mx = (int) (x - left), my = (int) (y - top);
        g.setColor(Color.LIGHT_GRAY);
        for (long i = (left + 255) / 256 * 256; i < left + w; i += 256) {
            g.drawLine((int) (i - left), 0, (int) (i - left), h);
        }
        for (long i = (top + 255) / 256 * 256; i < top + h; i += 256) {
            g.drawLine(0, (int) (i - top), w, (int) (i - top));
        }
        // metres per pixel at this latitude and zoom: the equator's 40075016.686 m over the world's width
        int r = (int) (accuracy / (40075016.686 * Math.cos(Math.toRadians(lat)) / world));
        g.setColor(Color.RED);
        g.drawOval(mx - r, my - r, 2 * r, 2 * r);
        g.fillOval(mx - 3, my - 3, 7, 7);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        respond(out, 200, "image/png", png.toByteArray());
    }

    /** The whole number in min..max, or -1. */
    private static int number(String text, int min, int max) {
        try {
            int n = Integer.parseInt(text.trim());
            return n < min || n > max ? -1 : n;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.get("content-length") != null) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r == -1) {
                throw new IOException("short body");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** One header line without its CR LF, null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                sb.write(c);
            }
        }
        if (c == -1 && sb.size() == 0) {
            return null;
        }
        return new String(sb.toByteArray(), "ISO-8859-1");
    }

    private static void respond(OutputStream out, int code, String type, String text) throws IOException {
        respond(out, code, type, text.getBytes("UTF-8"));
    }

    private static void respond(OutputStream out, int code, String type, byte[] data) throws IOException {
        String reason = code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 404 ? "Not Found" : "Method Not Allowed";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
    }
}
