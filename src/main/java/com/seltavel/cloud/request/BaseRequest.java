/*
 * Parent of each request class here: the constructor stamps the operation code from the subclass's
 * RequestType annotation, plus the API key, site code, version and device uuid, and execute()
 * sends the object as length-prefixed UTF-8 JSON through an ApiCall.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.ApiCall;
import com.seltavel.cloud.Client;
import com.seltavel.cloud.Config;
import com.seltavel.cloud.DeviceIdentity;
import com.seltavel.cloud.converter.JsonMapper;
import com.seltavel.cloud.converter.JsonName;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

abstract public class BaseRequest<ResultT extends BaseResponse> {
    @JsonName("operate")
    private final String operation;

    @JsonName("api_key")
    private final String apiKey;

    @JsonName("site_code")
    private final String siteCode;

    private final String version;

    @JsonName("uuid")
    private final String uuid;

    /**
     * The reply class is read from the type argument of the runtime class's direct superclass, so
     * a request must extend BaseRequest directly with a concrete type.
     */
    public void execute(Consumer<ResultT> onSuccess, Consumer<Exception> onError) {
        @SuppressWarnings("unchecked")
        Class<ResultT> resultType =
                (Class<ResultT>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        ApiCall<ResultT> apiCall = new ApiCall<>(resultType);
        byte[] data = new JsonMapper().toJsonObject(this).toString().getBytes(StandardCharsets.UTF_8);
        // Payload is framed with a 4-byte length prefix
        apiCall.buffer = ByteBuffer.allocate(4 + data.length);
        // ByteBuffer is big-endian by default, so a 10-byte payload becomes 00 00 00 0A followed
        // by the JSON, 14 bytes in all. The flip that follows sets position 0 so send reads from
        // the start.
        apiCall.buffer.putInt(data.length);
        apiCall.buffer.put(data);
        ((Buffer) apiCall.buffer).flip();
        apiCall.onSuccess = onSuccess;
        apiCall.onError = onError;
        apiCall.send();
    }

    public BaseRequest() {
        Annotation annotation = this.getClass().getAnnotation(RequestType.class);
        // A subclass without @RequestType fails here.
        Objects.requireNonNull(annotation);
        this.operation = ((RequestType) annotation).value();
        this.apiKey = Config.getInstance().apiKey;
        this.siteCode = Config.getInstance().siteCode;
        // When Client.getUseUcpuid() is true the version is 1.2.0 whatever the config holds.
        this.version = Client.getUseUcpuid() ? "1.2.0" : Config.getInstance().protocolVersion;
        this.uuid = DeviceIdentity.getInstance().getUuid();
    }
}
