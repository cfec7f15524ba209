package com.seltavel.cloud.models;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import lombok.Getter;

/** PIN failures of one cloud certificate, as the server counts them. */
@Getter
public class PinFailCount {
    @JsonName("cert_id")
    private String id;

    @JsonName("error_count")
    private int failed;

    @JsonName("max_error_count")
    private int maxErrorCount;

    @JsonName("is_lock")
    @FieldConverter(BooleanYnConverter.class)
    private boolean lock;
}
