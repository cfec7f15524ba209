/*
 * Wraps one reader result for a credit card and gives its card number field, read from that result
 * on every call.
 */
package com.quariro.mobile.data;

import android.content.Context;

import com.quariro.izmobilereader.IZMobileReaderResult;

/** 신용카드 인식 결과 */
public class CreditCardRecognizeResult {
    private final IZMobileReaderResult result;

    public CreditCardRecognizeResult(IZMobileReaderResult result, Context context) {
        this.result = result;
    }

    public String getCardNumber() {
        return result.field("cardNumber");
    }
}
