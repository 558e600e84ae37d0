/*
 * Stub: a small replacement for the radio station's stream server, for runs and tests on this
 * machine. It listens on the loopback address and answers every GET with an endless WAV stream
 * (a 440 Hz tone, 44.1 kHz, 16-bit stereo), sent in real time after a burst of a few seconds. When
 * the request carries "Icy-MetaData: 1" it sends the header icy-metaint and, after every METAINT
 * bytes of the stream, an ICY metadata block "StreamTitle='Artist - Song';" with the current title,
 * which setTitle changes while it streams.
 *
 * By hand: java -cp target/test-classes stubs.StreamServer PORT "Artist - Song"
 * (each line typed after that becomes the new title)
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StreamServer implements Closeable {
    public static final int METAINT = 8000;
    private static final int RATE = 44100;
    private static final int BYTES_PER_SECOND = RATE * 4;
    private static final int BURST_SECONDS = 4;

    // PCM, 2 channels, 16 bits, with a data size so large that the stream never ends
    private static final byte[] WAV_HEADER = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0x7FFFFFFF)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
            .putInt(RATE).putInt(BYTES_PER_SECOND).putShort((short) 4).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0x7FFFFFDB).array();

    private final ServerSocket serverSocket;
    private volatile String title;

    public StreamServer(int port, String title) throws IOException {
        this.title = title;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "stream-stub").start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/live";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> stream(socket), "stream-stub-listener").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void stream(Socket socket) {
        try (Socket s = socket) {
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean icy = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                icy |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            }

            OutputStream out = s.getOutputStream();
            // icy-metaint in lower case: the JDK's header map, which ExoPlayer reads, is case-sensitive
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: wradio stub\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

            long start = System.nanoTime();
            byte[] chunk = new byte[METAINT];
            for (long sent = 0; ; sent += METAINT) {
                for (int i = 0; i < METAINT; i++) {
                    chunk[i] = streamByte(sent + i);
                }
                out.write(chunk);
                if (icy) {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    out.write(blocks);
                    out.write(Arrays.copyOf(text, blocks * 16));
                }
                long ahead = (sent + METAINT) * 1000L / BYTES_PER_SECOND - BURST_SECONDS * 1000L - (System.nanoTime() - start) / 1_000_000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException listenerGone) {
            // the player closed the connection
        }
    }

    // Byte n of the stream: the WAV header, then the tone
    private static byte streamByte(long n) {
        if (n < WAV_HEADER.length) {
            return WAV_HEADER[(int) n];
        }
        long frame = (n - WAV_HEADER.length) / 4;
        short sample = (short) (Math.sin(2 * Math.PI * 440 * frame / RATE) * 8000);
        return (byte) (n % 2 == 0 ? sample : sample >> 8);
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Streaming at " + server.url());
        BufferedReader titles = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = titles.readLine(); line != null; line = titles.readLine()) {
            server.setTitle(line);
        }
    }
}
