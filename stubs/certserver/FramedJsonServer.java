// Shared loop of the certificate stand-in servers (CA and cloud service): a TCP server on 127.0.0.1
// that reads one JSON object framed by a 4-byte big-endian length and answers the same way.
package certserver;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class FramedJsonServer implements AutoCloseable {
    private final ServerSocket server;

    protected FramedJsonServer() throws IOException {
        this(0);
    }

    /** On that port (0: any free one). */
    protected FramedJsonServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::loop, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** One request, one answer. */
    protected abstract JSONObject handle(JSONObject request) throws Exception;

    /** A connection that does not start with a length frame (e.g. HTTP); false leaves it to the frame reader. */
    protected boolean handleOther(Socket socket, byte[] first4) throws IOException {
        return false;
    }

    private void loop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[4];
                in.readFully(head);
                if (handleOther(s, head)) continue;
                int len = (head[0] & 0xff) << 24 | (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff);
                byte[] body = new byte[len];
                in.readFully(body);
                JSONObject answer;
                try {
                    answer = handle(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    answer = new JSONObject().put("result_code", 9999).put("code", "CMP999").put("result_msg", String.valueOf(e));
                }
                byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
                DataOutputStream o = new DataOutputStream(s.getOutputStream());
                o.writeInt(out.length);
                o.write(out);
                o.flush();
            } catch (Exception e) {
                // a broken connection ends only that connection
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
