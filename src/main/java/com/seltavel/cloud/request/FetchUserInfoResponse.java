/*
 * Reply to FetchUserInfoRequest carrying a name, which goes through NameAdapter, and a phone
 * number, both read through Lombok getters.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import lombok.Getter;

@Getter
public class FetchUserInfoResponse extends BaseResponse {
    @JsonName("name")
    @FieldConverter(NameAdapter.class)
    private String name;
    @JsonName("phone_number")
    private String phoneNumber;
}
