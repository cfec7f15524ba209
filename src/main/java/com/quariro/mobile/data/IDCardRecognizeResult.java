package com.quariro.mobile.data;

import android.content.Context;

import com.quariro.izmobilereader.IZMobileReaderResult;

/** 신분증 인식 결과 */
public class IDCardRecognizeResult {
    private final IZMobileReaderResult result;

    public IDCardRecognizeResult(IZMobileReaderResult result, Context context) {
        this.result = result;
    }

    /** 1 when the reader marked the card as valid. */
    public int getValid() {
        return result.valid;
    }
}
