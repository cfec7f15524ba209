/*
 * Registers a device for auto-login with its public key, tagged REQ_REG_DEVICE. Only user id,
 * auto-connect flag, key and auth type come from the builder; the constructor fills platform and
 * device text with fixed values and looks up the local IP through getLocalIpAddress.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.PublicKeyConverter;
import lombok.Builder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Optional;

/**
 * 클라우드에서 자동로그인을 위해서 PKI로 인증되는 디바이스정보
 */

@RequestType("REQ_REG_DEVICE")
public class RegisterDeviceRequest extends BaseRequest<RegisterDeviceResponse> {

    @JsonName("user_id")
    private final String userId;

    @JsonName("auto_connect")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean autoConnect;

    @JsonName("pub_key")
    @FieldConverter(PublicKeyConverter.class)
    private final byte[] publicKey;

    @JsonName("auth_type")
    private final int authType;

    @JsonName("os")
    private final String platform;
    @JsonName("ip")
    private final String ipAddress;
    @JsonName("device_info")
    private final String deviceInfo;
    @JsonName("device_detail_info")
    private final String deviceDetail;

    @Builder
    public RegisterDeviceRequest(String userId, boolean autoConnect, byte[] publicKey, int authType) {
        // These four values are not builder parameters, so callers cannot change them.
        this.platform = "android";
        // The address is read once here, at build time, so a later network change does not update
        // it.
        this.ipAddress = getLocalIpAddress();
        this.deviceInfo = "app";
        this.deviceDetail = "App";

        this.userId = userId;
        this.autoConnect = autoConnect;
        this.publicKey = publicKey;
        this.authType = authType;
    }

    /**
     * 루프백이 아닌 첫 주소를 zone id('%' 이후) 없이 돌려준다. 없거나 실패하면 빈 문자열.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are taken in the order the platform lists them, so
            // the result may be IPv4 or IPv6 depending on which comes first.
            Optional<String> hostAddress = Collections.list(NetworkInterface.getNetworkInterfaces()).stream().flatMap(
                    nic -> Collections.list(nic.getInetAddresses()).stream())
                    .filter(ia -> !ia.isLoopbackAddress())
                    .map(InetAddress::getHostAddress)
                    .map(h -> {
                                // An IPv6 link-local "fe80::1%wlan0" has '%' at index 7 and
                                // becomes "fe80::1"; IPv4 text has no '%' and is kept whole.
                                int idx = h.indexOf('%');
                                if (idx < 0) return h;
                                return h.substring(0, idx);
                            }
                    )
                    .findFirst();
            return hostAddress.orElse("");
        } catch (SocketException ex) {
            return "";
        }
    }
}
