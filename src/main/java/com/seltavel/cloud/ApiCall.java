/*
 * Runs one request against the cloud server on a new thread. The prepared bytes in buffer are
 * written raw to a TCP socket, and the answer is read as a 4-byte big-endian length followed by
 * that many UTF-8 JSON bytes. The JSON then becomes either a mapped response object or an
 * exception. Only one of the two callbacks is called per send, on the worker thread, so callers
 * must move to their own thread if they need to.
 */
package com.seltavel.cloud;

import com.seltavel.cloud.converter.JsonMapper;
import com.seltavel.cloud.models.PinFailCount;
import com.seltavel.cloud.request.BaseResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * One request to the cloud server: sends the framed JSON in buffer on a worker thread, reads the
 * framed answer and maps it to the response class, or a failing result_code to an exception.
 */
public class ApiCall<ResultT extends BaseResponse> {
    public static final int OK = 0;
    public static final int NON_MEMBER = 5101;
    public static final int INCORRECT_PIN = 5150;

    private final Class<ResultT> resultType;
    /**
     * Must be filled and positioned at its first byte before send; exchange consumes all remaining
     * bytes, so the same buffer cannot be sent twice without being reset.
     */
    public ByteBuffer buffer;
    public Consumer<ResultT> onSuccess;
    public Consumer<Exception> onError;

    public ApiCall(Class<ResultT> resultType) {
        this.resultType = resultType;
    }

    public void send() {
        new Thread(this::run, "cloud-api").start();
    }

    private void run() {
        JSONObject json;
        try {
            json = exchange();
        } catch (Exception e) {
            onError.accept(e);
            return;
        }
        // A missing result_code reads as -1 and so counts as a failure.
        int code = json.optInt("result_code", -1);
        if (code != OK) {
            onError.accept(toException(code, json));
            return;
        }
        ResultT result;
        try {
            result = new JsonMapper().fromJsonObject(json, resultType);
        } catch (RuntimeException e) {
            onError.accept(e);
            return;
        }
        onSuccess.accept(result);
    }

    private JSONObject exchange() throws Exception {
        Config config = Config.getInstance();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.host, config.port), config.timeoutMillis);
            socket.setSoTimeout(config.timeoutMillis);
            OutputStream out = socket.getOutputStream();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            out.write(data);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readInt is big-endian; a negative length makes the allocation throw, and that
            // exception reaches onError through run.
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            return new JSONObject(new String(answer, StandardCharsets.UTF_8));
        }
    }

    /**
     * Code 5101 becomes NonmemberException. Code 5150 becomes an acceptance or personal passcode
     * exception, chosen by is_acceptance, carrying the pin_fail_count entries, or none when that
     * array is absent. Any other code becomes a CloudAPIException with result_msg.
     */
    static Exception toException(int code, JSONObject json) {
        String message = json.optString("result_msg", "");
        switch (code) {
            case NON_MEMBER:
                return new NonmemberException();
            case INCORRECT_PIN: {
                JSONArray counts = json.optJSONArray("pin_fail_count");
                PinFailCount[] parsed = counts == null ? new PinFailCount[0] : new JsonMapper().toObjectArray(counts, PinFailCount.class);
                return json.optBoolean("is_acceptance") ? new AccIncorrectPasscodeException(parsed) : new IncorrectPasscodeException(parsed);
            }
            default:
                return new CloudAPIException(message, code, json);
        }
    }
}
