package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * A failed call: resultCode and resultMsg only.
 */
public class ErrorRes extends KICAResult {
    public ErrorRes(int resultCode, String resultMsg) {
        super(resultCode, resultMsg);
    }
}
