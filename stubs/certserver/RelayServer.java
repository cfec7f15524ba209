// Stand-in for the certificate relay that KSICRProtocol talks to: keeps each exported key set in
// memory under its index until the importing device fetches it.
package certserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages as ICRBaseProtocol builds them (44-byte header: command, length, 40-character index).
 * R1 opens a slot for an index (SC200); S1/S2 fill an open slot (SC202, or PT117 when no import
 * waits for that number); R2 hands the stored key set over and frees the slot (SC201, SC203 with a
 * KM pair, PT118 when nothing was exported yet).
 */
public class RelayServer implements AutoCloseable {
    private static final byte[] OPEN = new byte[0];
    private final ServerSocket server;
    private final Map<String, byte[]> slots = new ConcurrentHashMap<>();
    private final Map<String, Integer> flags = new ConcurrentHashMap<>();

    public RelayServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::loop, "RelayServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void loop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] header = new byte[44];
                in.readFully(header);
                int len = (header[2] & 0xff) << 8 | (header[3] & 0xff);
                byte[] payload = new byte[len - 40];
                in.readFully(payload);
                String cmd = new String(header, 0, 2, StandardCharsets.US_ASCII);
                String index = new String(header, 4, 40, StandardCharsets.US_ASCII);
                s.getOutputStream().write(answer(cmd, index, payload));
                s.getOutputStream().flush();
            } catch (Exception e) {
                // a broken connection ends only that connection
            }
        }
    }

    private byte[] answer(String cmd, String index, byte[] payload) {
        switch (cmd) {
            case "R1":
                slots.put(index, OPEN);
                return reply(cmd, "SC200", new byte[0]);
            case "S1":
            case "S2": {
                if (!slots.containsKey(index)) return reply(cmd, "PT117", new byte[0]);
                int flag = payload[0];
                int dnLen = (payload[1] & 0xff) << 8 | (payload[2] & 0xff);
                slots.put(index, Arrays.copyOfRange(payload, 3 + dnLen, payload.length));
                flags.put(index, flag);
                return reply(cmd, "SC202", new byte[0]);
            }
            case "R2": {
                byte[] data = slots.get(index);
                if (data == null || data.length == 0) return reply(cmd, "PT118", new byte[0]);
                slots.remove(index);
                int flag = flags.remove(index);
                return reply(cmd, flag == 1 || flag == 3 ? "SC203" : "SC201", data);
            }
            default:
                return reply(cmd, "PT202", new byte[0]);
        }
    }

    private static byte[] reply(String cmd, String code, byte[] data) {
        byte[] msg = code.getBytes(StandardCharsets.UTF_8);
        int payloadLen = 5 + 2 + msg.length + data.length;
        byte[] out = new byte[44 + payloadLen];
        out[0] = (byte) cmd.charAt(0);
        out[1] = (byte) cmd.charAt(1);
        int len = 40 + payloadLen;
        out[2] = (byte) (len >>> 8);
        out[3] = (byte) len;
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, out, 44, 5);
        out[49] = (byte) (msg.length >>> 8);
        out[50] = (byte) msg.length;
        System.arraycopy(msg, 0, out, 51, msg.length);
        System.arraycopy(data, 0, out, 51 + msg.length, data.length);
        return out;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
