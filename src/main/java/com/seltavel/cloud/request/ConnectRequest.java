/*
 * Gathers the client and user details for a cloud connect, tagged REQ_CONNECT_IN and answered by a
 * ConnectResponse. Each value is set once through the builder constructor; the annotations on each
 * field give its key name and, where present, the converter that formats it, such as
 * CompactDateConverter for the birthday.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import com.seltavel.cloud.converter.PlainStringAdapter;
import lombok.Builder;

import java.util.Date;

/**
 * 클라우드 인증에 사용되는 클라이언트 정보를 전달한다.
 */
@RequestType("REQ_CONNECT_IN")
public class ConnectRequest extends BaseRequest<ConnectResponse> {

    /**
     * appId and name share NameAdapter as their converter, while most other string fields use
     * PlainStringAdapter or none at all.
     */
    @FieldConverter(NameAdapter.class)
    @JsonName("app_id")
    private final String appId;
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("phone_number")
    private final String phoneNumber;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;
    @FieldConverter(NameAdapter.class)
    private final String name;

    @JsonName("hw_model")
    @FieldConverter(PlainStringAdapter.class)
    private final String deviceModel;

    @JsonName("platform_version")
    @FieldConverter(PlainStringAdapter.class)
    private final String osVersion;

    @JsonName("lib_version")
    @FieldConverter(PlainStringAdapter.class)
    private final String libraryVersion;

    /**
     * appId2 is a separate value from appId, with its own key and a different converter.
     */
    @JsonName("app_id2")
    @FieldConverter(PlainStringAdapter.class)
    private final String appId2;

    @JsonName("mobile_id")
    @FieldConverter(PlainStringAdapter.class)
    private final String mobileId;

    @JsonName("ext_field")
    @FieldConverter(PlainStringAdapter.class)
    private final String extraInfo;

    @JsonName("nick_name")
    @FieldConverter(PlainStringAdapter.class)
    private final String deviceName;

    @JsonName("nation_code")
    private final String nationCode;

    /**
     * Lombok generates a builder from this constructor; nothing is null-checked, so any field the
     * builder leaves unset stays null.
     */
    @Builder
    public ConnectRequest(String appId, String userId, String deviceId, String phoneNumber, Date birthday, String name, String deviceModel, String osVersion, String libraryVersion, String appId2, String mobileId, String extraInfo, String deviceName, String nationCode) {
        this.appId = appId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
        this.name = name;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.libraryVersion = libraryVersion;
        this.appId2 = appId2;
        this.mobileId = mobileId;
        this.extraInfo = extraInfo;
        this.deviceName = deviceName;
        this.nationCode = nationCode;
    }
}
