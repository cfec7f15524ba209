/*
 * Wraps one reader result for a passport and returns each machine-readable-zone verification flag
 * as the string stored under its field name. The Enc variants take a context and return exactly
 * what the matching plain getter returns.
 */
package com.quariro.mobile.data;

import android.content.Context;

import com.quariro.izmobilereader.IZMobileReaderResult;

/** 여권 인식 결과: 기계 판독 영역의 검증 결과("true"/"false") */
public class PassportRecognizeResult {
    private final IZMobileReaderResult result;

    public PassportRecognizeResult(IZMobileReaderResult result, Context context) {
        this.result = result;
    }

    /**
     * Each getter looks its field up by name in the wrapped result at call time; nothing is cached
     * here.
     */
    public String getPassportChecksumVerified() { return result.field("checksumVerified"); }
    public String getDateOfBirthVerified() { return result.field("dateOfBirthVerified"); }
    public String getPassportExpireDateVerified() { return result.field("expireDateVerified"); }
    public String getPassportNumberVerified() { return result.field("numberVerified"); }
    public String getPassportPersonalNumberVerifed() { return result.field("personalNumberVerified"); }

    public String getEncPassportChecksumVerified(Context context) { return getPassportChecksumVerified(); }
    public String getEncDateOfBirthVerified(Context context) { return getDateOfBirthVerified(); }
    public String getEncPassportExpireDateVerified(Context context) { return getPassportExpireDateVerified(); }
    public String getEncPassportNumberVerified(Context context) { return getPassportNumberVerified(); }
    public String getEncPassportPersonalNumberVerifed(Context context) { return getPassportPersonalNumberVerifed(); }
}
