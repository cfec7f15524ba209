/*
 * Asks for a user's login history on one device, tagged REQ_MEMBER_INFO, with a
 * ConnectionHistoryResponse as reply.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;
import lombok.NonNull;

/**
 * 로그인 이력정보를 검색하기 위한 인터페이스를 정의한다.
 */
@RequestType("REQ_MEMBER_INFO")
public class ConnectionHistoryRequest extends BaseRequest<ConnectionHistoryResponse> {

    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    /**
     * Lombok's NonNull makes this constructor throw NullPointerException when either id is null.
     */
    @Builder
    public ConnectionHistoryRequest(@NonNull String userId, @NonNull String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
