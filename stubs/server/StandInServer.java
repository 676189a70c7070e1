// Stand-in for the app's remote servers, which can't be had here: the radio station (its stream at
// /stream, with ICY metadata on request, and its SHOUTcast v1 status page /7.html), the host of
// downloadable audio files, and the YouTube channel feed host (feed.xml and its thumbnails).
// Not part of the app build. Start it from the project root with:
//     java stubs/server/StandInServer.java [port] [folder]     (defaults: 8090, stubs/server/www)
// It listens on 127.0.0.1 only and serves the files of the folder; /stream loops station.mp3.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Picks the station file (station.mp3, else the first .mp3 by name), strips its ID3v2 tag and
 * keeps its title, then hands each accepted connection to its own thread. Each request is routed
 * by path to the /7.html status line, the paced /stream loop, or a file under the root folder,
 * with paths that resolve outside that folder answered 404. The listener counts are shared between
 * threads and change only through a synchronized method, which stream calls on connect and again
 * in its finally block on disconnect.
 */
public class StandInServer {

    private static final int BITRATE = 128;                 // kbit/s, assumed for the streamed file
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final int META_INT = 16000;
    private static final int MAX_LISTENERS = 32;

    private static Path root;
    private static byte[] audio;                            // streamed file without its ID3v2 tag
    private static String title = "";
    private static int listeners, peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        root = Paths.get(args.length > 1 ? args[1] : "stubs/server/www").toAbsolutePath().normalize();
        Path station = root.resolve("station.mp3");
        if (!Files.isRegularFile(station)) {
            try (Stream<Path> files = Files.list(root)) {
                station = files.filter(p -> p.toString().endsWith(".mp3")).sorted().findFirst().orElse(null);
            }
        }
        if (station != null) {
            loadStation(station);
        }
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + root
                + (station != null ? ", streaming " + station.getFileName() + " (" + title + ")" : ""));
        while (true) {
            final Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    // Reads the title from the ID3v2 TIT2 frame, else from the file name, and drops the tag.
    private static void loadStation(final Path file) throws IOException {
        final byte[] data = Files.readAllBytes(file);
        final String name = file.getFileName().toString();
        title = name.substring(0, name.lastIndexOf('.'));
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            final int version = data[3];
            start = 10 + syncsafe(data, 6);
            for (int i = 10; i + 10 < start && data[i] != 0; ) {
                final String id = new String(data, i, 4, StandardCharsets.ISO_8859_1);
                final int size = version >= 4 ? syncsafe(data, i + 4)
                        : (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16
                        | (data[i + 6] & 0xff) << 8 | data[i + 7] & 0xff;
                if (id.equals("TIT2") && size > 1) {
                    final int enc = data[i + 10];
                    final Charset cs = enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE
                            : enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                    title = new String(data, i + 11, size - 1, cs).replace("\0", "").trim();
                    break;
                }
                i += 10 + size;
            }
        }
        audio = Arrays.copyOfRange(data, start, data.length);
    }

    private static int syncsafe(final byte[] b, final int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | b[at + 3] & 0x7f;
    }

    private static void handle(final Socket socket) {
        final String client = socket.getInetAddress().getHostAddress();
        try (socket) {
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            final String[] request = String.valueOf(in.readLine()).split(" ");
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            if (request.length < 2) {
                return;
            }
            final String method = request[0];
            final String path = URI.create(request[1]).getPath();
            final boolean head = method.equals("HEAD");
            final OutputStream out = socket.getOutputStream();
            int status = 200;
            if (!head && !method.equals("GET")) {
                status = send(out, 405, "text/plain", "Method not allowed\n".getBytes(), false);
            } else if (path.equals("/7.html")) {
                send(out, 200, "text/html", statusLine().getBytes(StandardCharsets.UTF_8), head);
            } else if (path.equals("/stream") && audio != null) {
                System.out.println(client + " " + method + " " + path + " 200" + (icy ? " (icy)" : ""));
                stream(out, client, icy, head);
                return;
            } else {
                final Path file = root.resolve("." + path).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    send(out, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file), head);
                } else {
                    status = send(out, 404, "text/plain", "Not found\n".getBytes(), head);
                }
            }
            System.out.println(client + " " + method + " " + path + " " + status);
        } catch (IOException | IllegalArgumentException e) {
            // client went away or sent a malformed request
        }
    }

    private static int send(final OutputStream out, final int status, final String type, final byte[] body,
                            final boolean head) throws IOException {
        final String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Method Not Allowed";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
        return status;
    }

    private static synchronized String statusLine() {
        // The second field, the stream status, is fixed at 1 here, whereas a SHOUTcast server
        // reports 0 while no source is connected.
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + BITRATE + "," + title + "</body></html>";
    }

    private static synchronized void countListener(final String client, final int delta) {
        listeners += delta;
        peakListeners = Math.max(peakListeners, listeners);
        uniqueListeners.add(client);
    }

    // Loops the station's audio at its bitrate; with ICY a metadata block follows every META_INT bytes.
    private static void stream(final OutputStream out, final String client, final boolean icy, final boolean head)
            throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + BITRATE
                + (icy ? "\r\nicy-metaint: " + META_INT : "") + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) {
            return;
        }
        countListener(client, 1);
        try {
            final long started = System.currentTimeMillis();
            long sent = 0;
            int position = 0;
            while (true) {
                final int toMeta = META_INT - (int) (sent % META_INT);
                final int chunk = Math.min(Math.min(META_INT / 4, toMeta), audio.length - position);
                out.write(audio, position, chunk);
                position = (position + chunk) % audio.length;
                sent += chunk;
                if (icy && sent % META_INT == 0) {
                    out.write(metadata());
                }
                out.flush();
                final long due = started + sent * 1000 / BYTES_PER_SECOND;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            countListener(client, -1);
        }
    }

    private static byte[] metadata() {
        final byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        final int blocks = (text.length + 15) / 16;
        final byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static String contentType(final String name) {
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "xml": return "application/atom+xml";
            case "m3u": return "audio/x-mpegurl";
            case "html": return "text/html";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }
}
