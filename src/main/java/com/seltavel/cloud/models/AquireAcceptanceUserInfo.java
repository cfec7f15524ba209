/*
 * Input for requesting delegation acceptance, built via the Lombok builder or all-arguments
 * constructor, which reject null for the four @NonNull fields.
 */
package com.seltavel.cloud.models;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AquireAcceptanceUserInfo {

    /**
     * 사용자 이름
     */
    @NonNull
    private String userName;

    /**
     * 사용자 전화번호
     */
    @NonNull
    private String phoneNumber;

    /**
     * 넘어온 생년월일
     */
    @NonNull
    private Date birthday;


    /**
     * 사용자 만료기간
     */
    @NonNull
    private Date expireDate;

    private String nationCode;

    private boolean agree;
}
