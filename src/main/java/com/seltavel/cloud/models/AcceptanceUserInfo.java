/*
 * Holds the details of a user to whom certificate use is to be delegated, as read-only fields tied
 * to JSON keys by JsonName, with the name and expiry passing through their FieldConverter classes.
 * Only getters are declared and no constructor takes values, so the fields depend on that declared
 * mapping.
 */
package com.seltavel.cloud.models;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;

import java.util.Date;

/**
 * 위임설정 하려는 사용자 정보
 *
 */
public class AcceptanceUserInfo {

    /**
     * 사용자 이름
     */
    @JsonName(value = "user_name")
    @FieldConverter(value = NameAdapter.class)
    private String userName;

    /**
     * 사용자 전화번호
     */
    @JsonName(value = "phone_number")
    private String phoneNumber;

    /**
     * 사용자 아이디
     */
    @JsonName(value = "user_id")
    private String userId;

    /**
     * 사용자 만료기간
     */
    @JsonName(value = "expire_date")
    @FieldConverter(value = CompactDateConverter.class)
    private Date expireDate;

    public Date getExpireDate() {
        return expireDate;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
